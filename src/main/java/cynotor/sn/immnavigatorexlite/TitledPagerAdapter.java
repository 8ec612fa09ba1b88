/*
 * Adds page titles to the main pager from the titles given to the constructor; the modulo wraps
 * positions, so with three titles position 4 gets titles[1].
 */
package cynotor.sn.immnavigatorexlite;

import androidx.fragment.app.FragmentManager;

  class TitledPagerAdapter
    extends MainPagerAdapter
  {		
    public TitledPagerAdapter(FragmentManager fm,String[] titles)
    {
      super(fm,titles);
    }
    
    @Override
    public CharSequence getPageTitle(int position)
    {
    	return titles[position % titles.length];
    }    
  }
