package mobi.evraren.guideu.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Node of a category tree: each category keeps its own id, its parent's id and the children added
 * to it through addChild.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = -4239083631084324106L;

    private ArrayList<Category> children;
    private int parentId;
    private int id;
    private String name;
    private String iconPath;

    public Category(
            int id,
            int parentId,
            String name,
            String iconPath) {

        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.iconPath = iconPath;
        this.children = new ArrayList<Category>();
    }

    public void addChild(Category child) {
        // Appends without comparing the child's parentId to this id.
        children.add(child);
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getCategoryId() {
        return id;
    }

    public boolean isParent() {
        // A parentId of 0 marks a top-level category; any other value means it hangs under another
        // category.
        return parentId == 0;
    }

    public ArrayList<Category> getChildren() {
        return children;
    }
}
