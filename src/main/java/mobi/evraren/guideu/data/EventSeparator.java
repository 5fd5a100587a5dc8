package mobi.evraren.guideu.data;

import java.io.Serializable;

import mobi.evraren.guideu.R;

/**
 * Describes a list header by its title and a style type, and maps that type to the layout resource
 * the list should inflate.
 */
public class EventSeparator implements Serializable {
	
	public static final int SEPARATOR_TYPE_GREY = 0;
    public static final int SEPARATOR_TYPE_GREEN = 1;
    public static final int SEPARATOR_TYPE_CONTACTS_GREY = 2;

	private static final long serialVersionUID = -7005635419749112058L;
	
	private String title = "";
	/**
	 * Expected to be one of the three SEPARATOR_TYPE constants, but the constructor accepts any
	 * value.
	 */
	private int type;

	public EventSeparator(String title, int type) {
		this.title = title;
		this.type = type;
	}

	public String getTitle() {
		return title;
	} 

	public int getType() {
		return type;
	}

    public int getPreferedLayoutId() {
        // Green is the starting value, so any unknown type, such as 7, also gets the green layout.
        int layout = R.layout.item_list_separator_green;
        switch (type) {
            case SEPARATOR_TYPE_GREY:
                layout = R.layout.item_list_separator_grey;
                break;
            case SEPARATOR_TYPE_GREEN:
                layout = R.layout.item_list_separator_green;
                break;
            case SEPARATOR_TYPE_CONTACTS_GREY:
                layout = R.layout.item_list_separator_contacts_grey;
                break;
            default:

        }
        return layout;
    }
	
}
