package cmw.android.formgenerator;

public class FormField 
{
	private String label;
	private String summary;
	private String description = "";
	/**
	 * -1 means no sort key; toString omits the prefix for it.
	 */
	public long sortKey = -1;
	
	public FormField(String label, String summary, String description)
	{
		this.label = label;
		this.summary = summary;
		this.description = description;
	}
	
	
	public FormField(String label, String summary, String description, long sortKey)
	{
		this.label = label;
		this.summary = summary;
		this.description = description;
		this.sortKey = sortKey;
	}
		
	public String getDisplayLabel()
	{
		String displayLabel = label;
		if (summary != null && !"".equals(summary.trim()))
		{
			
			// Reversing the label and splitting at the first "(" drops the text from the last "("
			// onward, so "Name (abc)" becomes "Name". This happens only when the summary is
			// non-blank.
			String reversedLabel = new StringBuffer(label).reverse().toString();
			if(reversedLabel.split("\\(", 2).length>1)
			{
				String reversedPrefix = reversedLabel.split("\\(", 2)[1];
				reversedPrefix = reversedPrefix.trim();
				displayLabel = new StringBuffer(reversedPrefix).reverse().toString();
			}
			
		}
		return displayLabel;
	}
	
	public String getSummary()
	{
		return summary;
	}

	public String getDescription() {
		return description;
	}

	 public String toString() {
		 String out = label;
		 if(sortKey!=-1)
			 out = "("+sortKey+")"+out;
		 return out;
		    }
}
