package cynotor.sn.immnavigatorexlite;

import androidx.fragment.app.FragmentManager;

  class TitledPagerAdapter
    extends MainPagerAdapter
  {		
    public TitledPagerAdapter(FragmentManager paramFragmentManager,String[] title)
    {
      super(paramFragmentManager,title);
    }
    
    @Override
    public CharSequence getPageTitle(int paramInt)
    {
    	// The modulo keeps the index inside the array; for example, position 4 with three titles
    	// shows titles[1].
    	return titles[paramInt % titles.length];
    }    
  }
