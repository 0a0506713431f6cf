/*
 * Fragment that pins its loader manager to an id chosen by the subclass. It does this by writing
 * that id, through reflection, into the private mWho field declared by the support Fragment. The
 * write is repeated before getLoaderManager and before the activity-created, start and resume
 * callbacks, so the superclass code in each one sees the chosen id.
 */
package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import java.lang.reflect.Field;

import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSALoaderFragment extends Fragment {
    /**
     * Set only after a reflective write succeeds, so a failed write is tried again on the next
     * getLoaderManager call.
     */
    private String mUniqueFragmentId;

    @Override
    public LoaderManager getLoaderManager() {
        if(mUniqueFragmentId != null) {
            setWhoValue(mUniqueFragmentId);
            return super.getLoaderManager();
        }
        
        String fragId = getUniqueFragmentId();
        // A null id leaves the superclass behaviour unchanged.
        if(fragId == null)
            return super.getLoaderManager();

        if(setWhoValue(fragId))
            mUniqueFragmentId = fragId;

        return super.getLoaderManager();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(mUniqueFragmentId != null)
            setWhoValue(mUniqueFragmentId);
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        if(mUniqueFragmentId != null)
            setWhoValue(mUniqueFragmentId);
        super.onStart();
    }
    
    @Override
    public void onResume() {
        if(mUniqueFragmentId != null)
            setWhoValue(mUniqueFragmentId);
        super.onResume();
    }

    /**
     * Logs and returns false when the field is missing, cannot be accessed or rejects the value.
     */
    private boolean setWhoValue(String value) {
        final Field memberField;
        try {
            memberField = Fragment.class.getDeclaredField("mWho");
            memberField.setAccessible(true);
            memberField.set(this, value);
            return true;
        } catch(NoSuchFieldException e) {
            JSALogUtil.e("error setting Fragment.#mWho field", e);
        } catch(IllegalArgumentException e) {
            JSALogUtil.e("error setting Fragment.#mWho field", e);
        } catch (IllegalAccessException e) {
            JSALogUtil.e("error setting Fragment.#mWho field", e);
        }
        return false;
    }

    protected abstract String getUniqueFragmentId();
}
