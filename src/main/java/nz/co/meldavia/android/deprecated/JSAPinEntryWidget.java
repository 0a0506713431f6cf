/*
 * Builds a row of single-digit password boxes that together collect a numeric PIN and report it to
 * a PinListener. The constructor reads the digit count, the mode and an optional font from XML
 * attributes, then creates one EditText per digit, keyed 1..n in mDigitEditTexts by a tag that the
 * focus helpers use to find neighbours. Text watchers move focus forward as each box fills and
 * backward on delete, and filling the last box (or the only box) calls validatePin. validatePin
 * joins the digits and picks listener callbacks by mode, so a listener must be set before any PIN
 * is completed.
 */
package nz.co.meldavia.android.deprecated;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.R;

/**
 * Registered as the OnKeyListener of every box except the first, so a delete key in an empty box
 * can step back to the box before it.
 */
@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener {
	
	  public enum PinEntryMode {
		  ENTRY,
		  CREATION,
		  CONFIRM
	}
	
	  /**
	   * Shared by every instance of the widget. findId advances it past ids that are already in
	   * use, so a second widget continues numbering where the first stopped.
	   */
	  static int id = 1;
	  private PinEntryMode mMode;
	 
	private int mNumberOfDigits = 4;
	private String[] mInvalidPasscodes;
	 private Map<Integer, EditText> mDigitEditTexts = new HashMap<Integer, EditText>();
	 private Typeface mTypeFaceAsset;
	 private PinListener mPinListener;
	 
	public interface PinListener {
		
		public void onPinCreated(String pin);
		public void onInvalidPin(String pin);
		 
		public void onPinEntryFinished(String pin);
		public boolean validatePin(String pin);
		
		public void onPinConfirmed(String pin);
		public void onPinConfirmFailed();
	}
	
	
	 public JSAPinEntryWidget(Context context) {
		 super(context);
		 initialiseAttributes(context, null);
	 }
	 
	 public JSAPinEntryWidget(Context context, AttributeSet attrs , int defStyle){
		 super(context, attrs, defStyle);
		 initialiseAttributes(context,attrs);
	 }
	
	
	
	 public JSAPinEntryWidget(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 initialiseAttributes(context,attrs);
	
	 }
	 
	public void setPinListener(PinListener pinListener)
	{
		mPinListener = pinListener;
	}
	
	public void setPinEntryMode(PinEntryMode mode)
	{
		mMode = mode;
	}
	
	public void setInvalidPasscodes(String [] invalidPasscodes)
	{
		mInvalidPasscodes = invalidPasscodes;
	}
	
	public void setInvalidPasscodes(List<String> invalidPasscodes)
	{
		mInvalidPasscodes = new String[invalidPasscodes.size()];
		// toArray fills the presized array when it is large enough, so mInvalidPasscodes ends up
		// holding the list's entries in list order.
		mInvalidPasscodes = invalidPasscodes.toArray(mInvalidPasscodes);
	}
	
	 
	 @SuppressWarnings("deprecation")
		protected void initialiseAttributes(final Context context , AttributeSet attrs)
		 {
		 String fontName = null;
		 // Clears any background so that only the digit boxes are drawn.
		 setBackgroundCompat(null);
		
		// Setup custom font 
			 TypedArray textViewAttrs = context.obtainStyledAttributes(attrs,R.styleable.JSAFontTextView);
			 fontName = textViewAttrs.getString(R.styleable.JSAFontTextView_jsaTypeface);
			 textViewAttrs.recycle();
			
			 
			 int numberOfPinDigits = 4;
			   TypedArray pinEntryAttrs = context.obtainStyledAttributes(attrs,R.styleable.JSAPinEntryWidget);
			   numberOfPinDigits = pinEntryAttrs.getInt(R.styleable.JSAPinEntryWidget_jsaNumberOfPinDigits, 4);
			   
			   // Attribute values 0, 1 and 2 map to ENTRY, CREATION and CONFIRM. Any other value
			   // leaves mMode unchanged, and setPinEntryMode can still set it later.
			   int mode = pinEntryAttrs.getInt(R.styleable.JSAPinEntryWidget_jsaPinEntryMode , 0);
			   
			   switch (mode)
			   {
			   case 0:
				   mMode = PinEntryMode.ENTRY;
				   break;
			   case 1:
				   mMode = PinEntryMode.CREATION;
				   break;
			   case 2:
				   mMode = PinEntryMode.CONFIRM;
				   break;
			   }

			   pinEntryAttrs.recycle();

			   mNumberOfDigits = numberOfPinDigits;
		 
		 // Set this linear layout to be horizontal
		  setOrientation(HORIZONTAL);
		  
		  // A count of zero is rejected here, before any box is built.
		  if(mNumberOfDigits==0){
			  throw new IllegalArgumentException("number of pin digits canno't be 0");
		  }
		  
		  for(int i =1;i<=mNumberOfDigits;i++) // make a text Edit widget for each of the digits
		  {
			  // Each box takes its look from the pin style resource, not from the layout's own
			  // XML attributes. Before API 21 the box keeps the default EditText look.
			  final EditText ed = Build.VERSION.SDK_INT >= 21
					  ? new EditText(getContext(), null, 0, R.style.JSAPinEntryWidgetPinStyle)
					  : new EditText(getContext());
			  ed.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			  ed.setTag(i);
			  ed.setMaxLines(1);
			  ed.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			  ed.setEms(2);
			  // Gives each box its own view id. For example, with the counter at 1 and no child
			  // using id 1, the box gets 1 and the counter moves to 2.
			  ed.setId(findId());
			  // Every box shares the one pinFilter, which keeps each box to at most one digit.
			  ed.setFilters(new InputFilter[] { pinFilter });
			  ed.setInputType(InputType.TYPE_CLASS_NUMBER
					    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			  
			  if(fontName!=null)
			  {
				  // The font is loaded from assets once and then reused for every box.
				  if(mTypeFaceAsset ==null) //make sure we only create the typeface if we need too 
				     mTypeFaceAsset = Typeface.createFromAsset(context.getAssets(), fontName);
				  ed.setTypeface(mTypeFaceAsset);
			  }
			  
			  
			  // With one digit, this branch wins, and the box validates on input.
			  if(i==1) // is this the first edit text 
			  {
				  ed.addTextChangedListener(new CustomTextWatcher(ed){
						@Override
						public void afterTextChanged(Editable s) {
							if(s.length()>0 && mNumberOfDigits == 1)
								validatePin();
							else if(s.length()>0)
								focusNext();	
						}
					});
				  
			  }
			  else if(i==mNumberOfDigits)
			  {
				  
				  // The last box only calls validatePin when it is filled, or when DONE is
				  // pressed. Emptying it moves focus back to the box before it.
				  ed.setOnKeyListener(this); // set up the key listener for this text box
				  
				  ed.addTextChangedListener(new CustomTextWatcher(ed){
						@Override
						public void afterTextChanged(Editable s) {
							if(s.length()>0)
								validatePin();
							else
								focusPrevious();
						}
					});
				  
				  
				   ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							 if (actionId == EditorInfo.IME_ACTION_DONE) {
								 
								 validatePin();
								 
					                return true;
					            }
					            return false;
						}
					});
			  }
			  else if(i<mNumberOfDigits) // this is any in between edit box 
			  {
				  ed.setOnKeyListener(this); // set up the key listener for this text box
				  
				  // Middle boxes use the base watcher, which moves focus to the next box as soon
				  // as the box gets a digit.
				  ed.addTextChangedListener(new CustomTextWatcher(ed){});
			  }
			  
			  mDigitEditTexts.put((Integer)ed.getTag(), ed);
	
			  addView(ed);
		  }
				  
				  // now that the digits are added we can request focus
				  if(mDigitEditTexts !=null && mDigitEditTexts.size()>0)
				  {
					  // Skipped in the layout editor's preview, where no real focus or soft
					  // keyboard exists.
					  if(!isInEditMode()){
						  
						  EditText edText = getFirstDigitEditText();
						  edText.requestFocus();
						  InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imgr.showSoftInput(edText, InputMethodManager.SHOW_IMPLICIT);
						
					  }
					  
				  }
				 
		
	 }
	 
	 public EditText getFirstDigitEditText()
	 {
			return mDigitEditTexts.get(1);
	 }
	 
		@SuppressLint("NewApi")
		private void setBackgroundCompat(Drawable d) {
			if (Build.VERSION.SDK_INT < 16) {
				super.setBackgroundDrawable(d);
			} else {
				super.setBackground(d);
			}
		}
	 
	
	
		/**
		 * findViewById only searches this layout and its children. The loop keeps increasing the
		 * shared counter until no such view is found, then returns that id and advances the
		 * counter past it.
		 */
		public int findId() {
		    View v = findViewById(id);
		    while (v != null) {
		        v = findViewById(++id);
		    }
		    return id++;
		}
		
		public void getFocus()
		{
			getFirstDigitEditText().requestFocus();
		}
		
		public void forceShowKeyboard()
		{
			InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
		}
		
		
		 public  View findNextFocus(View viewgroup)
		 {
			 Integer tag = (Integer)viewgroup.getTag();
			 // Returns null for the last box, because no key n+1 exists. The watchers only call
			 // this from boxes that have a next box.
			 return mDigitEditTexts.get(tag+1);
		 }
		 
		 public void setInvalidPins()
		 {
			 
		 }
		 
		 public  View findPreviousFocus(View viewgroup)
		 {
			 Integer tag = (Integer)viewgroup.getTag();
			 // Returns null for box 1. Box 1 never gets the key listener or the backward-moving
			 // watcher, so both callers always find a box.
			 return mDigitEditTexts.get(tag-1);
		 }
		 
		 
		 public void resetPinDigits()
		 {
			 // Clearing the last box fires its watcher, which moves focus backward. The focus
			 // request after the loop is what puts the cursor back on box 1.
			 for(EditText ed : mDigitEditTexts.values())
			 {
				   ed.setText("");
			 }
			 getFirstDigitEditText().requestFocus();
			 forceShowKeyboard();
		 }
		 
		 public Boolean checkPinBox(EditText ed)
		 {
			  
			 if(ed.getText().length()==0)
			 {
				 // Shows the error on the blank box itself. validatePin then stops without calling
				 // the listener.
				 ed.setError("Number can't be blank");
				 return false;
			 }
			 
			 return true;
		 }
		 
		 public void validatePin()
		 {
			 // This is checked before the boxes are read, so a PIN completed with no listener set
			 // throws.
			 if(mPinListener==null)
				 throw new IllegalArgumentException("a PinListener must be set");
			 
			  String pinDigits ="";
			 for(EditText ed : mDigitEditTexts.values())
			 {
				 boolean isValid = checkPinBox(ed);
				 if(isValid)
				 {
					 // Digits are appended in the order the map yields its boxes. For example,
					 // boxes holding 1, 2, 3 and 4 give the string "1234".
					 pinDigits+=ed.getText().toString();
				 }
				 else
				 {
					 return;
				 }
			 }
			 
			 
			 switch (mMode)
			 {
			 case ENTRY:
				 // In ENTRY mode the listener's own validatePin decides the outcome. A rejected
				 // PIN is reported through onPinConfirmFailed.
				 if(mPinListener.validatePin(pinDigits))
					 mPinListener.onPinEntryFinished(pinDigits);
				 else
					 mPinListener.onPinConfirmFailed();
				 break;
			 case CREATION:
				 // In CREATION mode the listener is not asked to validate. The PIN is only matched
				 // against mInvalidPasscodes, and a null list accepts every PIN.
				 if(mInvalidPasscodes!=null && Arrays.asList(mInvalidPasscodes).contains(pinDigits))
				 {
					 mPinListener.onInvalidPin(pinDigits);
				 }
				 else
				 {
					 mPinListener.onPinCreated(pinDigits);
				 }
				 break;
			 case CONFIRM:
				 if(mPinListener.validatePin(pinDigits))
					 mPinListener.onPinConfirmed(pinDigits);
				 else
					 mPinListener.onPinConfirmFailed();
				 break;
			 
			 }

		 }
		 
		 private InputFilter pinFilter = new InputFilter() {
		        @Override
		        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
		                int dstart, int dend) {

		        
		            // A box that already holds a character rejects all new input, because
		            // returning "" drops the change. Typing "7" into an empty box passes both
		            // checks.
		            if (dest.length() == 1)
		                return ""; // Don't allow overwrites - one valid digit per slot

		         
		            // One non-digit rejects the whole insert. For example, pasting "4a" adds
		            // nothing to the box.
		            for (int i = start; i < end; i++) {
		                if (!Character.isDigit(source.charAt(i)))
		                    return ""; // Abort whole operation if an invalid character is found
		            }

		     
		            // Returning null accepts the source text unchanged.
		            return null;
		        }
		    };

		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {

	             // Only the key-down half of the press is handled. A delete in a box that still
	             // has text returns false, so the box deletes its own digit normally.
	             if(event.getAction()==KeyEvent.ACTION_DOWN)
	             {
	            	 EditText currentEditText =  (EditText)v;
	            	 if(currentEditText.getText().length()==0)
	            	 {
	            		 View viewFocus = findPreviousFocus(v);
	            		 v.clearFocus();
	            		 // Focus moves back first and then the previous digit is cleared, so the
	            		 // next digit typed replaces it. Clearing it fires that box's watcher,
	            		 // which does nothing for empty text in the first or middle boxes.
	            		 viewFocus.requestFocus();
	            		 ((EditText)viewFocus).setText("");

	            		 // Returning true consumes the event, so the empty box does not also
	            		 // handle the delete.
	            		 return true;
	            	 }
	             }    

			}
			return false;
		}
	 
	 /**
	  * Ties a watcher to its own box so that focus moves can look up the neighbouring boxes by
	  * that box's tag.
	  */
	 private class CustomTextWatcher implements TextWatcher {
		   
		    protected EditText mEditText;

		    public CustomTextWatcher(EditText mEditText) {
		    	
		    
		        this.mEditText = mEditText;
		       
		    }
		    
		    public void focusPrevious()
		    {
		    	//do this bit if the user hit backspace on edit widget
	            View previousView =  findPreviousFocus(mEditText);
	    
				mEditText.clearFocus();
				previousView.requestFocus();
	    
		    }
		    
		    public void focusNext()
		    {
	    	            View nextView =  findNextFocus(mEditText);
	    
						mEditText.clearFocus();

						nextView.requestFocus();
	    
		    }

		 
			@Override
			public void afterTextChanged(Editable s) {
				// Default behaviour for middle boxes. The first and last boxes override this
				// method.
				if(s.length()>0)
					focusNext();				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
	
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
		
				
			}
		}

}
