package cmw.android.formgenerator;

import java.util.Comparator;

/**
 * Orders FormFields by ascending sortKey, so fields without a key (-1) sort first. Non-FormField
 * arguments throw ClassCastException.
 */
public class IdComparator implements Comparator 
{

	
	public int compareById(FormField f1, FormField f2) 
	  {
			long key1 = f1.sortKey;
			long key2 = f2.sortKey;
			if(key1<key2)
				return -1;
			else if(key1==key2)
				return 0;
			else
				return 1;  
	  }
	@Override
	public int compare(Object o1, Object o2) {
		return compareById((FormField)o1, (FormField)o2);
		
	}

}
