/*
 * Supplies the main screen's pages as fragments, creating a new fragment for each requested
 * position.
 */
package cynotor.sn.immnavigatorexlite;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

  class MainPagerAdapter
    extends androidx.fragment.app.FragmentPagerAdapter
  {
    protected String[] titles = { "Place", "Contacts", "Search" };
    /**
     * Field initializers run before the constructor body, so count comes from the three default
     * titles and stays 3 whatever titles are passed in.
     */
    private int count = this.titles.length;
    
    public MainPagerAdapter(FragmentManager fm,String[] titles)
    {
      super(fm);
      this.titles = titles;
    }

    @Override
    public int getCount()
    {
      return count;
    }

    // page 0: places, page 1: contacts, page 2: search
    @Override
    public Fragment getItem(int position)
    { 
      Fragment fragment=null;
      if (position == 1) {
        fragment=new RosterList();
      } else if (position == 2) {
        fragment =new  SearchFragment();
      } else if (position == 0) {
        fragment =new  MyPlaceFragment();
      }
      // Any position outside 0 to 2 leaves fragment null.
      return fragment;
    }
  }
