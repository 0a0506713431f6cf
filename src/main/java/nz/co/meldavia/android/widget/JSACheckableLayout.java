/*
 * Provides checkable versions of the frame, relative and linear layouts. While checked, each one
 * shows a separate background and adds state_checked to its drawable state. Each nested class
 * carries its own copy of the same logic. setChecked and toggle change mChecked and call
 * updateBackground, which installs either the checked drawable or the remembered normal one. It
 * then refreshes the drawable state so that onCreateDrawableState can merge in STATE_CHECKABLE.
 * Separately, each layout can stop pressed, selected and activated states from reaching its
 * children, either for all of them or only for children whose ids are in a given array.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Holds no instance state of its own. It groups the three layouts and the state array they share.
 */
public class JSACheckableLayout {

    /**
     * This is the only state a layout adds while checked. Each onCreateDrawableState asks the
     * superclass for one extra slot to make room for it.
     */
    private static final int[] STATE_CHECKABLE = new int[] {android.R.attr.state_checked};

    /**
     * The two-argument constructor of this layout reads only the checked background from XML. Its
     * three dispatch flags therefore start true unless the setters change them.
     */
    public static class FrameLayout extends android.widget.FrameLayout implements Checkable {

        private boolean mChecked;
        /**
         * Shown while checked. When it is null, checking leaves the current background on screen.
         */
        private Drawable mCheckedBackgroundDrawable;
        /**
         * The background restored on uncheck. It follows every background set from outside
         * updateBackground, including one set while checked.
         */
        private Drawable mBackgroundDrawable;
        /**
         * True only while updateBackground is swapping drawables, so the overridden setters do not
         * record the swap as the normal background.
         */
        private boolean mIgnoreSetBackground;
        /**
         * When false, the matching state change is not passed to any child, and the children keep
         * whatever state they last had.
         */
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        /**
         * A null or empty array means the superclass dispatch is used. Otherwise children with a
         * listed id are skipped.
         */
        private int[] mSetPressedBlacklistIds;
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;

        public FrameLayout(Context context) {
            super(context);
            // Records whatever background the superclass constructor applied, so that unchecking
            // can go back to it.
            mBackgroundDrawable = getBackground();
        }

        public FrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            mBackgroundDrawable = getBackground();

            // Only jsaCheckedBackground is read here. recycle hands the TypedArray back for reuse,
            // so every read must come before it.
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
            mCheckedBackgroundDrawable = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
            array.recycle();
        }

        /**
         * While unchecked the drawable is only stored, and updateBackground shows it at the next
         * check. Passing null while checked leaves the old checked drawable visible, because
         * updateBackground skips a null one.
         */
        public void setCheckedBackgroundDrawable(Drawable checkedBackgroundDrawable) {
            mCheckedBackgroundDrawable = checkedBackgroundDrawable;
            if (mChecked) {
                updateBackground();
            }
        }

        /**
         * Resolves resid through the view's Resources, then follows the same rule as
         * setCheckedBackgroundDrawable.
         */
        public void setCheckedBackgroundResource(int resid) {
            mCheckedBackgroundDrawable = getResources().getDrawable(resid);
            if (mChecked) {
                updateBackground();
            }
        }

        public boolean isChecked() {
            return mChecked;
        }

        /**
         * The early return makes a repeated setChecked with the same value a no-op: no background
         * swap and no drawable-state refresh.
         */
        @Override
        public void setChecked( boolean checked) {
            if (mChecked == checked) {
                return;
            }
            mChecked = checked;
            updateBackground();
        }

        /**
         * Always changes the state, so it calls updateBackground unconditionally.
         */
        @Override
        public void toggle() {
            mChecked = !mChecked;
            updateBackground();
        }

        /**
         * The drawable is recorded as the normal background only outside updateBackground. Called
         * while checked, it shows the new drawable at once in place of the checked one, and
         * unchecking later restores it.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void setBackground(Drawable background) {
            super.setBackground(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        @Override
        public void setBackgroundDrawable(Drawable background) {
            super.setBackgroundDrawable(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        /**
         * The superclass builds the drawable from resid, so it is read back with getBackground
         * rather than known here.
         */
        @Override
        public void setBackgroundResource(int resid) {
            super.setBackgroundResource(resid);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        /**
         * The superclass turns the colour into a drawable, which is read back with getBackground
         * for the same reason as in setBackgroundResource.
         */
        @Override
        public void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        /**
         * Swaps between the checked and the unchecked background. mIgnoreSetBackground is raised
         * first because the super calls reach the overridden setters. Without it, showing the
         * checked drawable would overwrite mBackgroundDrawable, and unchecking could never restore
         * the original. A null checked drawable leaves the current background as it is.
         */
        protected void updateBackground() {
            mIgnoreSetBackground = true;
            if (mChecked) {
                if (mCheckedBackgroundDrawable != null) {
                    setSuperBackgroundCompat(mCheckedBackgroundDrawable);
                }
            }
            else {
                // Restored even when null, so the checked background goes with the check.
                setSuperBackgroundCompat(mBackgroundDrawable);
            }
            mIgnoreSetBackground = false;
            // Runs after the new background is in place. onCreateDrawableState then adds or drops
            // state_checked, and the current drawable receives the updated state.
            refreshDrawableState();
        }

        /**
         * setBackground exists from API 16, and older releases use setBackgroundDrawable. The
         * superclass setter can still call back into this class's overridden setters, which is why
         * updateBackground raises mIgnoreSetBackground around this call.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        private void setSuperBackgroundCompat(Drawable drawable) {
            if (Build.VERSION.SDK_INT < 16) {
                super.setBackgroundDrawable(drawable);
            }
            else {
                super.setBackground(drawable);
            }
        }

        /**
         * Reserves one slot beyond extraSpace for state_checked. For example, a subclass asking
         * for 2 extra slots gets room for 3. When checked, mergeDrawableStates fills the first
         * free slot and leaves 2 for the subclass.
         */
        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates( drawableState, STATE_CHECKABLE);
            }
            return drawableState;
        }

        /**
         * Changes to these flags take effect at the next dispatch. Children already pressed,
         * selected or activated are not reset here.
         */
        public void setDispatchSetPressed(boolean dispatchSetPressed) {
            mDispatchSetPressed = dispatchSetPressed;
        }

        public void setSelectedSetPressed(boolean dispatchSetSelected) {
            mDispatchSetSelected = dispatchSetSelected;
        }

        public void setDispatchSetActivated(boolean dispatchSetActivated) {
            mDispatchSetActivated = dispatchSetActivated;
        }

        /**
         * The array is stored by reference, not copied, so later changes to its contents change
         * which children are skipped.
         */
        public void setPressedBlacklistIds(int[] pressedBlackListIds) {
            mSetPressedBlacklistIds = pressedBlackListIds;
        }

        public void setSelectedBlacklistIds(int[] selectedBlackListIds) {
            mSetSelectedBlacklistIds = selectedBlackListIds;
        }

        public void setActivatedBlacklistIds(int[] activatedBlackListIds) {
            mSetActivatedBlacklistIds = activatedBlackListIds;
        }

        /**
         * With the flag off, this returns before any child is touched. With a non-empty list, the
         * loop replaces the superclass dispatch and sets the pressed state on each child unless
         * JSAArrayUtil.contains finds that child's id in the list. For example, with the list
         * {R.id.icon} and three children, the two others follow the layout and the icon child is
         * left as it was.
         */
        @Override
        protected void dispatchSetPressed(boolean pressed) {
            if (!mDispatchSetPressed) {
                return;
            }
            if (mSetPressedBlacklistIds == null || mSetPressedBlacklistIds.length == 0) {
                super.dispatchSetPressed(pressed);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
                        child.setPressed(pressed);
                    }
                }
            }
        }

        /**
         * Follows the same three cases as dispatchSetPressed, using mDispatchSetSelected and the
         * selected blacklist.
         */
        @Override
        public void dispatchSetSelected(boolean selected) {
            if (!mDispatchSetSelected) {
                return;
            }
            if (mSetSelectedBlacklistIds == null || mSetSelectedBlacklistIds.length == 0) {
                super.dispatchSetSelected(selected);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
                        child.setSelected(selected);
                    }
                }
            }
        }

        /**
         * Follows the same three cases for the activated state, which the platform supports from
         * API 11.
         */
        @SuppressLint("NewApi")
        @Override
        public void dispatchSetActivated(boolean activated) {
            if (!mDispatchSetActivated) {
                return;
            }
            if (mSetActivatedBlacklistIds == null || mSetActivatedBlacklistIds.length == 0) {
                super.dispatchSetActivated(activated);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
                        child.setActivated(activated);
                    }
                }
            }
        }
    }

    /**
     * Behaves like FrameLayout, but its XML constructors also read the three dispatch flags, so
     * layouts can turn child dispatch off without code.
     */
    public static class RelativeLayout extends android.widget.RelativeLayout implements Checkable {

        private boolean mChecked;
        private Drawable mCheckedBackgroundDrawable;
        private Drawable mBackgroundDrawable;
        private boolean mIgnoreSetBackground;
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        private int[] mSetPressedBlacklistIds;
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;

        public RelativeLayout(Context context) {
            super(context);
            mBackgroundDrawable = getBackground();
        }

        public RelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Captured before initialiseAttributes runs, because reading attributes does not touch
            // the background.
            mBackgroundDrawable = getBackground();
            initialiseAttributes(attrs);
        }

        /**
         * Same as the two-argument constructor, with defStyle passed to the superclass.
         */
        public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            mBackgroundDrawable = getBackground();
            initialiseAttributes(attrs);
        }

        /**
         * Reads the checked background and the three dispatch flags. A missing attribute leaves
         * its flag at true. The method is protected, so a subclass can override it, and it runs
         * during construction.
         */
        protected void initialiseAttributes( AttributeSet attrs) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
            mCheckedBackgroundDrawable = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
            mDispatchSetPressed = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetPressed, true);
            mDispatchSetSelected = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetSelected, true);
            mDispatchSetActivated = array.getBoolean(R.styleable.JSACheckableLayout_jsaDispatchSetActivated, true);
            array.recycle();
        }

        /**
         * Stored only while unchecked. Applied at once while checked, as long as it is not null.
         */
        public void setCheckedBackgroundDrawable(Drawable checkedBackgroundDrawable) {
            mCheckedBackgroundDrawable = checkedBackgroundDrawable;
            if (mChecked) {
                updateBackground();
            }
        }

        public void setCheckedBackgroundResource(int resid) {
            mCheckedBackgroundDrawable = getResources().getDrawable(resid);
            if (mChecked) {
                updateBackground();
            }
        }

        public boolean isChecked() {
            return mChecked;
        }

        /**
         * Returns early for an unchanged value, so no swap and no refresh happen. toggle always
         * swaps.
         */
        @Override
        public void setChecked( boolean checked) {
            if (mChecked == checked) {
                return;
            }
            mChecked = checked;
            updateBackground();
        }

        @Override
        public void toggle() {
            mChecked = !mChecked;
            updateBackground();
        }

        /**
         * Records the caller's drawable except during updateBackground, so unchecking returns to
         * the latest background set from outside.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void setBackground(Drawable background) {
            super.setBackground(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        @Override
        public void setBackgroundDrawable(Drawable background) {
            super.setBackgroundDrawable(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        /**
         * The resource is turned into a drawable by the superclass and read back with
         * getBackground.
         */
        @Override
        public void setBackgroundResource(int resid) {
            super.setBackgroundResource(resid);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        @Override
        public void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        /**
         * Raises mIgnoreSetBackground around the swap for the same reason as in FrameLayout. A
         * null checked drawable leaves the background alone. Unchecking always restores
         * mBackgroundDrawable, then the state is refreshed.
         */
        protected void updateBackground() {
            mIgnoreSetBackground = true;
            if (mChecked) {
                if (mCheckedBackgroundDrawable != null) {
                    setSuperBackgroundCompat(mCheckedBackgroundDrawable);
                }
            }
            else {
                // Restored even when null, so the checked background goes with the check.
                setSuperBackgroundCompat(mBackgroundDrawable);
            }
            mIgnoreSetBackground = false;
            refreshDrawableState();
        }

        /**
         * Chooses setBackgroundDrawable below API 16 and setBackground from then on.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        private void setSuperBackgroundCompat(Drawable drawable) {
            if (Build.VERSION.SDK_INT < 16) {
                super.setBackgroundDrawable(drawable);
            }
            else {
                super.setBackground(drawable);
            }
        }

        /**
         * One extra slot holds state_checked when checked. Otherwise the slot stays unused.
         */
        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(drawableState, STATE_CHECKABLE);
            }
            return drawableState;
        }

        public void setDispatchSetPressed(boolean dispatchSetPressed) {
            mDispatchSetPressed = dispatchSetPressed;
        }

        public void setSelectedSetPressed(boolean dispatchSetSelected) {
            mDispatchSetSelected = dispatchSetSelected;
        }

        public void setDispatchSetActivated(boolean dispatchSetActivated) {
            mDispatchSetActivated = dispatchSetActivated;
        }

        /**
         * Kept by reference, so the caller's array stays live. Null or empty turns the filtering
         * off.
         */
        public void setPressedBlacklistIds(int[] pressedBlackListIds) {
            mSetPressedBlacklistIds = pressedBlackListIds;
        }

        public void setSelectedBlacklistIds(int[] selectedBlackListIds) {
            mSetSelectedBlacklistIds = selectedBlackListIds;
        }

        public void setActivatedBlacklistIds(int[] activatedBlackListIds) {
            mSetActivatedBlacklistIds = activatedBlackListIds;
        }

        /**
         * The flag off means no child is updated. A non-empty list means each child is set
         * directly unless its id is listed. Otherwise the superclass dispatch runs.
         */
        @Override
        protected void dispatchSetPressed(boolean pressed) {
            if (!mDispatchSetPressed) {
                return;
            }
            if (mSetPressedBlacklistIds == null || mSetPressedBlacklistIds.length == 0) {
                super.dispatchSetPressed(pressed);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
                        child.setPressed(pressed);
                    }
                }
            }
        }

        /**
         * Same filtering as dispatchSetPressed, applied to the selected state.
         */
        @Override
        public void dispatchSetSelected(boolean selected) {
            if (!mDispatchSetSelected) {
                return;
            }
            if (mSetSelectedBlacklistIds == null || mSetSelectedBlacklistIds.length == 0) {
                super.dispatchSetSelected(selected);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
                        child.setSelected(selected);
                    }
                }
            }
        }

        /**
         * Same filtering for the activated state. The superclass is used only when no ids are
         * listed.
         */
        @SuppressLint("NewApi")
        @Override
        public void dispatchSetActivated(boolean activated) {
            if (!mDispatchSetActivated) {
                return;
            }
            if (mSetActivatedBlacklistIds == null || mSetActivatedBlacklistIds.length == 0) {
                super.dispatchSetActivated(activated);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
                        child.setActivated(activated);
                    }
                }
            }
        }
    }

    /**
     * Mirrors FrameLayout: its XML constructor reads only the checked background, and it has no
     * three-argument constructor.
     */
    public static class LinearLayout extends android.widget.LinearLayout implements Checkable {

        private boolean mChecked;
        private Drawable mCheckedBackgroundDrawable;
        private Drawable mBackgroundDrawable;
        private boolean mIgnoreSetBackground;
        private boolean mDispatchSetPressed = true;
        private boolean mDispatchSetSelected = true;
        private boolean mDispatchSetActivated = true;
        private int[] mSetPressedBlacklistIds;
        private int[] mSetSelectedBlacklistIds;
        private int[] mSetActivatedBlacklistIds;

        public LinearLayout(Context context) {
            super(context);
            mBackgroundDrawable = getBackground();
        }

        public LinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Keeps the background that the superclass constructor applied from XML, as the one to
            // restore on uncheck.
            mBackgroundDrawable = getBackground();

            // The dispatch flags are not read here, so they keep their field defaults of true.
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.JSACheckableLayout);
            mCheckedBackgroundDrawable = array.getDrawable(R.styleable.JSACheckableLayout_jsaCheckedBackground);
            array.recycle();
        }

        /**
         * The drawable is shown right away only if checked and not null. Otherwise it waits for
         * the next check.
         */
        public void setCheckedBackgroundDrawable(Drawable checkedBackgroundDrawable) {
            mCheckedBackgroundDrawable = checkedBackgroundDrawable;
            if (mChecked) {
                updateBackground();
            }
        }

        public void setCheckedBackgroundResource(int resid) {
            mCheckedBackgroundDrawable = getResources().getDrawable(resid);
            if (mChecked) {
                updateBackground();
            }
        }

        public boolean isChecked() {
            return mChecked;
        }

        /**
         * Setting the current value again does nothing, which avoids a redundant background swap.
         */
        @Override
        public void setChecked( boolean checked) {
            if (mChecked == checked) {
                return;
            }
            mChecked = checked;
            updateBackground();
        }

        /**
         * Always changes mChecked, so the background and drawable state are updated every time.
         */
        @Override
        public void toggle() {
            mChecked = !mChecked;
            updateBackground();
        }

        /**
         * Outside updateBackground, the new drawable becomes the one that unchecking restores.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void setBackground(Drawable background) {
            super.setBackground(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        @Override
        public void setBackgroundDrawable(Drawable background) {
            super.setBackgroundDrawable(background);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = background;
            }
        }

        /**
         * The created drawable is read back after the superclass call, since only the superclass
         * knows it.
         */
        @Override
        public void setBackgroundResource(int resid) {
            super.setBackgroundResource(resid);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        @Override
        public void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            if (!mIgnoreSetBackground) {
                mBackgroundDrawable = getBackground();
            }
        }

        /**
         * Same steps as FrameLayout.updateBackground: raise the flag, install the checked drawable
         * if not null or else restore the saved one, lower the flag, then refresh the drawable
         * state.
         */
        protected void updateBackground() {
            mIgnoreSetBackground = true;
            if (mChecked) {
                if (mCheckedBackgroundDrawable != null) {
                    setSuperBackgroundCompat(mCheckedBackgroundDrawable);
                }
            }
            else {
                // Restored even when null, so the checked background goes with the check.
                setSuperBackgroundCompat(mBackgroundDrawable);
            }
            mIgnoreSetBackground = false;
            refreshDrawableState();
        }

        /**
         * Picks the background setter that the running API level provides: setBackground from API
         * 16, setBackgroundDrawable below it.
         */
        @SuppressLint("NewApi")
        private void setSuperBackgroundCompat(Drawable drawable) {
            if (Build.VERSION.SDK_INT < 16) {
                super.setBackgroundDrawable(drawable);
            }
            else {
                super.setBackground(drawable);
            }
        }

        /**
         * Requests extraSpace + 1 slots, so merging STATE_CHECKABLE while checked does not
         * overflow the array.
         */
        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(drawableState, STATE_CHECKABLE);
            }
            return drawableState;
        }

        public void setDispatchSetPressed(boolean dispatchSetPressed) {
            mDispatchSetPressed = dispatchSetPressed;
        }

        public void setSelectedSetPressed(boolean dispatchSetSelected) {
            mDispatchSetSelected = dispatchSetSelected;
        }

        public void setDispatchSetActivated(boolean dispatchSetActivated) {
            mDispatchSetActivated = dispatchSetActivated;
        }

        /**
         * Stored without copying. An empty array behaves like null and lets the superclass
         * dispatch to all children.
         */
        public void setPressedBlacklistIds(int[] pressedBlackListIds) {
            mSetPressedBlacklistIds = pressedBlackListIds;
        }

        public void setSelectedBlacklistIds(int[] selectedBlackListIds) {
            mSetSelectedBlacklistIds = selectedBlackListIds;
        }

        public void setActivatedBlacklistIds(int[] activatedBlackListIds) {
            mSetActivatedBlacklistIds = activatedBlackListIds;
        }

        /**
         * Returns at once when dispatch is off. With listed ids, every child whose id
         * JSAArrayUtil.contains finds is skipped, and the rest get the pressed value.
         */
        @Override
        protected void dispatchSetPressed(boolean pressed) {
            if (!mDispatchSetPressed) {
                return;
            }
            if (mSetPressedBlacklistIds == null || mSetPressedBlacklistIds.length == 0) {
                super.dispatchSetPressed(pressed);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetPressedBlacklistIds, child.getId())) {
                        child.setPressed(pressed);
                    }
                }
            }
        }

        /**
         * The selected state uses the same rule as pressed, with its own flag and id list.
         */
        @Override
        public void dispatchSetSelected(boolean selected) {
            if (!mDispatchSetSelected) {
                return;
            }
            if (mSetSelectedBlacklistIds == null || mSetSelectedBlacklistIds.length == 0) {
                super.dispatchSetSelected(selected);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetSelectedBlacklistIds, child.getId())) {
                        child.setSelected(selected);
                    }
                }
            }
        }

        /**
         * The activated state follows the same rule. Both the flag and the list are consulted on
         * every dispatch.
         */
        @SuppressLint(value = "NewApi")
        @Override
        public void dispatchSetActivated(boolean activated) {
            if (!mDispatchSetActivated) {
                return;
            }
            if (mSetActivatedBlacklistIds == null || mSetActivatedBlacklistIds.length == 0) {
                super.dispatchSetActivated(activated);
            }
            else {
                for (int i = 0, count = getChildCount(); i < count; i++) {
                    View child = getChildAt(i);
                    if (!JSAArrayUtil.contains(mSetActivatedBlacklistIds, child.getId())) {
                        child.setActivated(activated);
                    }
                }
            }
        }
    }
}
