package nz.co.meldavia.android.deprecated;

import java.util.List;

/**
 * The model of the {@link JSAModel.EventMethod} example: a list and a last name, each change announced to the
 * registered listeners as a property change of that name.
 */
@Deprecated
public class JSATestModel extends JSAModel {

    public static final String PROPERTY_LIST = "list";
    public static final String PROPERTY_LAST_NAME = "lastName";

    private List<String> mList;
    private String mLastName;

    public List<String> getList() {
        return mList;
    }

    public void setList(List<String> list) {
        mList = list;
        // The field is set before dispatch, so a listener calling getList() sees the new list;
        // dispatch happens even if it is unchanged.
        dispatchEvent(PROPERTY_LIST, list);
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
        // Set before dispatch, as in setList, so a listener reads the new name.
        dispatchEvent(PROPERTY_LAST_NAME, lastName);
    }
}
