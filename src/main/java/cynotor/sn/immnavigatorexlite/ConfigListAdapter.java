/*
 * Backs a list view from a list of maps, each row holding an Integer type under typeKey and a
 * String under valueKey. Rows whose type is EMPTY_TYPE render as a blank layout, return null from
 * getItem and are disabled; other rows show their value as the name text. setItemValue edits the
 * shared map in place, so the list shows the change only after the view redraws.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigListAdapter extends BaseAdapter
{
  static int EMPTY_TYPE = 0;
  static int NORMAL_TYPE = 1;
  static String typeKey = "GroupItemType", valueKey = "GroupItemValue";
  ArrayList<HashMap> items;
  Context context;
  
  public ConfigListAdapter(Context ct, ArrayList<HashMap> rows)
  {
    items = rows;
    context = ct;
  }
  
  public void setItemValue(int row, String value)
  {
    ((HashMap)items.get(row)).put(valueKey, value);
  }
  
  public int getCount()
  {
    
    return items.size();
  }
  
  public Object getItem(int row)
  {
    HashMap rs = items.get(row);
    // The stored Integer is unboxed, so a row with no type entry throws a NullPointerException
    // instead of counting as a normal row.
    if (((Integer)rs.get(typeKey)) == EMPTY_TYPE) {
      return null;
    }
    return rs.get(valueKey);
  }
  
  public long getItemId(int row)
  {
    return 0L;
  }
  
  public View getView(int row, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = LayoutInflater.from(context);
    HashMap rs = items.get(row);
    if (((Integer)rs.get(typeKey)) == EMPTY_TYPE)
    {
      return inflater.inflate(R.layout.emptyitem, null);
    }
    LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.configlistitem, null);
    ((TextView)rowLayout.findViewById(R.id.ConfigName01)).setText((String)rs.get(valueKey));
    return rowLayout;
  }
  
  public boolean isEnabled(int row)
  {
    return ((Integer)items.get(row).get(typeKey)) != EMPTY_TYPE;
  }
   
}
