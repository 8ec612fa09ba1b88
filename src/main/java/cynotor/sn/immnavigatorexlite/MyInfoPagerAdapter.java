/*
 * Gives a view pager its pages: position 0 gets a new LocationInfoFragment and any other position
 * a new ConfigFragment, titled from the array passed in.
 */
package cynotor.sn.immnavigatorexlite;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class MyInfoPagerAdapter extends FragmentPagerAdapter 
{
	

    protected String[] titles = {
            "Location", "Setting"
    };

    private int pageCount;

    public MyInfoPagerAdapter(FragmentManager fm, String[] titles) 
    {
        super(fm);
        // The count is read from the two built-in titles before the caller's array replaces them,
        // so it stays 2.
        pageCount = this.titles.length;
        this.titles = titles;
    }

    @Override
    public int getCount() 
    {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) 
    {
        return titles[position % titles.length];
    }

    @Override
    public Fragment getItem(int position) 
    {
    	switch (position)
    	{
    		case 0:
    			return new LocationInfoFragment();
    		default:
    			break;
    	
    	}
		return new ConfigFragment();
	
    }

}
