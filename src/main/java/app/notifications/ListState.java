package app.notifications;

public class ListState 
{
	private int level = 0;
	private int selected = -1;
	private int offset = 0;
	
	public ListState()
	{			
	}

	public int getLevel() 
	{
		return this.level;
	}
	
	public int getOffset() 
	{
		return this.offset;
	}

	public int getSelected() 
	{
		return this.selected;
	}

	
	public void setLevel(int newLevel) 
	{
		this.level = newLevel;
	}
	
	public void setOffset(int newOffset) 
	{
		this.offset = newOffset;
	}

	public void setSelected(int newSelect) 
	{
		this.selected = newSelect;
	}
}
