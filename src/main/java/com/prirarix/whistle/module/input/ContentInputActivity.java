/*
 * Lets the user edit one text value handed over in Intent extras, then either returns it, saves it
 * as a user-profile field over HTTP, or renames a group over HTTP. onCreate reads the extras to
 * pick one of three layouts (multi-line, single-line, or a date row that opens a picker) and to
 * set up the hint, tips, length counter and validation mode. createRightView builds the confirm
 * button. Its click handler checks the text against canCommitNull and then picks the save path
 * from requestCode. The fields filled in onCreate (textStyle, canCommitNull, requestCode,
 * originalContent) are the state these paths share.
 */
package com.prirarix.whistle.module.input;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.widget.DateSelectDialog;
import com.prirarix.whistle.common.widget.PreferenceRightDetailView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 文字内容的编辑框
 *
 */
public class ContentInputActivity extends IphoneTitleBarActivity {

    /**    Log tag */
    private static final String TAG = ContentInputActivity.class.getSimpleName();
    /* 多行文本编辑 */
    private AnanEditText editText = null;
	/* 数字提示 */
    private TextView numberTip = null;
    /* 提示文字 */
    private TextView tipsView = null;
    private View tipsParent;
    private PreferenceRightDetailView detailView;

    /**
     * Built in createRightView but enabled and disabled from onCreate, so it must already exist
     * when onCreate installs the empty-text toggle.
     */
    private TextView rightButton = null;

    private String tips;
	private String hintText;
	private int requestCode;
	/**
	 * Holds 12 only until onCreate reads MaxTextLength, which falls back to 999 when that extra is
	 * absent.
	 */
	private int maxLength = 12;
    // textStyle 表示编辑框的样式 0 多行 1 单行 2 带有选择控件的
	private int textStyle;
	//是否规定没有必须非空输入， 0没有规定， 1输入的字符不能全为空格或回车，2输入字符最少要有一个，3输入的字符除空格和回车外最少要有一个,4 验证是否输入正确的Email格式，5验证是否输入正确电话格式,6输入的非空内容不能全为空格
    private int canCommitNull = 0;
    /*默认最大输入长度*/
    public final int defaultMaxLength = 999;
    //是否单行输入
    private boolean singleLine = false;
    //是否允许分行
    private boolean canTurnLine = true;
    // 如果原有原有内容传过来就显示在输入框里做修改
    String originalContent;
    // 编辑框类型为GroupName时，用的编辑名字的API
	String groupId;
	/**
	 * Group name after UTF-8 URL encoding, or the raw name if encoding throws.
	 */
	String encodedName;
	/**
	 * Loading dialog shared by the profile-field and group-name requests and dismissed in their
	 * response callbacks.
	 */
	Dialog progressDialog;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
    	// requestCode chooses the save path on confirm: 10015 returns the text directly, 1014
    	// renames a group, and any other value saves a profile field.
    	requestCode = intent.getIntExtra("requestCode", 0);
    	canCommitNull = intent.getIntExtra("canCommitNull", 0);
    	if(requestCode == 1014){
    		groupId = intent.getStringExtra("GroupId");
    	}
    	Intent result = new Intent();
    	result.putExtras(intent);
    	// Starting with RESULT_CANCELED and a copy of every incoming extra means any exit that
    	// does not set a result (back key, no-change finish) hands the caller back
    	// its own extras with a cancel code.
    	this.setResult(RESULT_CANCELED, result);
    	textStyle = intent.getIntExtra("KEY_TEXT_STYLE", 0);
    	// Styles 0 and 1 share the edit-text setup below and differ only in layout and in whether
    	// the counter is visible; style 2 returns early.
    	if (textStyle == 0) {
    		setContentView(R.layout.content_input_layout);
    		numberTip = (TextView) findViewById(R.id.NumberTip);
        } else if (textStyle == 1) {
        	setContentView(R.layout.content_input_one_line_layout);
        	numberTip = (TextView) findViewById(R.id.NumberTip);
        	numberTip.setVisibility(View.GONE);
        } else if (textStyle == 2){
        	setContentView(R.layout.content_input_select_layout);
        	// 生日
        	detailView = (PreferenceRightDetailView)findViewById(R.id.inputEt);
            detailView.setTitle(intent.getStringExtra("Title"));
            setIphoneTitle(detailView.mainTitleView.getText().toString());
            tipsView = (TextView) findViewById(R.id.tips);
            tipsView.setText(intent.getStringExtra("Tips"));
            WhistleUtils.hideSoftInput(this);
            detailView.setContent(intent.getStringExtra("Content"));
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                	
                    // Starting date used when the row is empty or not split into three parts. A
                    // parse failure keeps the fields parsed so far, so "2000-xx-05" opens at
                    // 2000-01-01.
                    int year = 1993;
                    int month = 1;
                    int day = 1;
                    
                	try{
                		String content = detailView.detailTextView.getText().toString();
                		if(!TextUtils.isEmpty(content)){  
                			// 格式: yyyy-MM-dd
	                		String[] contentStrings = content.split("-"); 
	                		if(contentStrings.length == 3){ 
	                			year = Integer.parseInt(contentStrings[0]);
	                			month = Integer.parseInt(contentStrings[1]);
	                			day = Integer.parseInt(contentStrings[2]);
	                		}
                		}
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                	// The chosen date is written back zero-padded as yyyy-MM-dd, so 2001, 3, 7
                	// becomes "2001-03-07", the same shape the split above expects.
                	new DateSelectDialog(ContentInputActivity.this, year, month, day).onDateSelectedListener = new DateSelectDialog.OnDateSelectedListener() {
						
						@Override
						public void onDateSelected(int year, int month, int day) {
							detailView.setContent(year + "-" + String.format("%02d",month) + "-" + String.format("%02d",day));
						}
					};
                }
            });
        	// Style 2 has no edit text, so none of the editText or numberTip setup below runs for
        	// it.
        	return;
        }
    	editText = (AnanEditText) findViewById(R.id.inputEt);
    	tipsParent = findViewById(R.id.tips_parent);
    	tipsView = (TextView) findViewById(R.id.tips);
        final Bundle extras = intent.getExtras();
        if (extras != null) {
        	if (extras.getBoolean("wrapContent", false)) {
        		editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        	}
        	singleLine = extras.getBoolean("isSingleLine", false);
        	canTurnLine = extras.getBoolean("canTurnLine", true);
        	editText.setSingleLine(singleLine);   
        	hintText = extras.getString("HintText");
        	tips = extras.getString("Tips");
        	if(!TextUtils.isEmpty(tips)){
        		tipsView.setText(tips);
        		if(tipsParent != null)
        			tipsParent.setVisibility(View.VISIBLE);
        	}else {
        		if(tipsParent != null){
        			tipsParent.setVisibility(View.GONE);
        		}
        	}
        	String title = extras.getString("Title");
        	if (title != null) {
        		setIphoneTitle(title);
        	}
        	maxLength = extras.getInt("MaxTextLength", 999);
        	editText.setHint(hintText);
        	originalContent = extras.getString("Content");
            editText.setMaxLength(maxLength);
            boolean isLimitInput = extras.getBoolean("isLimitInput");
            editText.setInputLimited(isLimitInput);
            // The counter turns red when the remaining length is negative, meaning the text is
            // over the limit.
            if (editText.getRemainLength() < 0) {
            	numberTip.setTextColor(getResources().getColor(R.color.time_count_red));
            } else {
            	numberTip.setTextColor(getResources().getColor(R.color.comment_edit_hint));
            }   
            if(!canTurnLine){
               // When line breaks are not allowed, the Done action and the Enter key are consumed
               // by returning true, so neither is passed on.
               editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					 @Override
					 public boolean onEditorAction(TextView view,int actionId,KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (actionId == EditorInfo.IME_NULL
					                && event != null
					                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
					      {  
					          return true;  
					      }  
					   return false;
						}
					});
            }
            if(!TextUtils.isEmpty(originalContent)){
            	// Pre-fills the existing value so the user edits it instead of retyping;
            	// originalContent is later compared with the result to skip unchanged saves.
            	editText.setText(originalContent, maxLength);
            	// Moves the cursor to the end after the first layout pass; the listener removes
            	// itself so this happens only once.
            	editText.getViewTreeObserver().addOnGlobalLayoutListener(
            		    new ViewTreeObserver.OnGlobalLayoutListener() {
            		        @Override
            		        public void onGlobalLayout() {
            		        	editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            		        	editText.setSelection(editText.getText().length());
            		        }
            		    });
            }
            // Initial counter value; later updates come from the char-change listener.
            numberTip.setText(String.valueOf(editText.getRemainLength()));
        }
        if (canCommitNull != 4 && canCommitNull != 5 && canCommitNull != 6 && canCommitNull != 7) {
        	// The button is disabled only when the text is empty and canCommitNull is non-zero.
        	// For example, mode 2 with empty text disables it, while mode 0 never does.
        	rightButton.setEnabled(TextUtils.isEmpty(editText.getText().toString()) && canCommitNull != 0 ? false : true);
	        editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					
				}
				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}
				@Override
				public void afterTextChanged(final Editable s) {
	                // Recomputes the same rule after every edit so the button follows the current
	                // text.
	                rightButton.setEnabled(TextUtils.isEmpty(editText.getText().toString()) && canCommitNull != 0? false : true);
				}
	        });
        }
        // Keeps the counter and its colour in step with the remaining length the edit text
        // reports.
        editText.addCharChangeListener(new AnanEditText.CharChangeListener() {
			@Override
			public void onCharChanged(int remainLength) {
				if (remainLength < 0) {
	            	numberTip.setTextColor(getResources().getColor(R.color.time_count_red));
	            } else {
	            	numberTip.setTextColor(getResources().getColor(R.color.comment_edit_hint));
	            }
				numberTip.setText(String.valueOf(remainLength));
			}
        });
        if (canCommitNull == 7 
        		|| canCommitNull == 5 
        		|| canCommitNull == 6) {
        	// Phone keyboard for modes 5, 6 and 7.
        	editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        //弹出键盘
        WhistleUtils.showSoftInput(this, editText);
    }
    
    @Override
    protected View createLeftView() {
    	return super.generateDefaultLeftView();
    }
    
	@Override
	protected View createRightView() {
		rightButton = generateTextRightView(getIntent().getStringExtra("ActionName"));
    	rightButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(final View v) {
            	 // Starts empty, so if detailView is null the validation below sees an empty
            	 // string.
            	 String newContent = "";
            	 if(textStyle == 2 || textStyle == 3){
            		 if(detailView != null){
            			 newContent = detailView.detailTextView.getText().toString();
            		 }
            	 }else{
            		 newContent = editText.getText().toString();
                     // Reads the counter's own text; a negative count means the text is over the
                     // limit, and submission stops here.
                     if (Integer.parseInt(numberTip.getText().toString()) < 0) {
                    	ToastUtils.makeText(ContentInputActivity.this, R.string.content_too_long, Toast.LENGTH_SHORT).show();
                     	 return;
                     }
            	 }
                 // Validation by mode. With "   ", modes 1, 3 and 6 reject it; with "", only modes
                 // 2 and 3 reject it. Modes 1 and 6 apply the same check but show different
                 // messages. Mode 0 and unknown values pass everything.
                 switch (canCommitNull) {
         		case 1:
         			if (!TextUtils.isEmpty(newContent) && newContent.trim().length() == 0) {
         				ToastUtils.makeText(ContentInputActivity.this, R.string.content_input_null, Toast.LENGTH_SHORT).show();
         				return;
         			}
         			break;
         		case 2:
         			if (newContent.length() == 0) {
         				ToastUtils.makeText(ContentInputActivity.this, R.string.content_input_null, Toast.LENGTH_SHORT).show();
         				return;
         			} 
         			break;
         		case 3:
         			if (newContent.trim().length() == 0) {
         				ToastUtils.makeText(ContentInputActivity.this, R.string.content_input_null, Toast.LENGTH_SHORT).show();
         				return;
         			} 
         			break;
         		case 4:
         			if (!CommonUtils.isEmail(newContent)) {
         				ToastUtils.makeText(ContentInputActivity.this, R.string.type_is_error, Toast.LENGTH_SHORT).show();
         				return;
         			} 
         			break;
         		case 5:
         			if (!CommonUtils.isPhoneNumber(newContent)) {
         				ToastUtils.makeText(ContentInputActivity.this, R.string.type_is_error, Toast.LENGTH_SHORT).show();
         				return;
         			} 
         			break;
         		case 6:
         			if (newContent.length() > 0 && TextUtils.isEmpty(newContent.trim())){
         	        	ToastUtils.makeText(ContentInputActivity.this, R.string.type_is_error, Toast.LENGTH_SHORT).show();
             			return;
               		}
         			break;
         		}
                 // Only the 10015 path returns the text untrimmed; the other two paths trim it
                 // before comparing and sending.
                 if (requestCode == 10015) {
                 	Intent intent = new Intent();
                 	intent.putExtra("key_result_input", newContent);
                 	setResult(RESULT_OK, intent);
                 	ContentInputActivity.this.finish();
                 } else if(requestCode == 1014){
					editGroupName(newContent.trim());
				} else {
                     modifyFieldContent(newContent.trim());
                 }
             }
         });
		return rightButton;
	}

	public void showClearMessage(final View clearView) {
		// Shows the activity's managed dialog with id 0.
		showDialog(0);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // On key release, back finishes with the cancel result preset in onCreate. True is
        // returned for every key, so all key-up events are consumed here.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
        default:
        	break;
        }
        return true;
    }
	
	protected void modifyFieldContent(String newContent){
		Map<String, String> params = new HashMap<String, String>();
		// Maps requestCode to the profile field name sent to the server. Unknown codes leave
		// params empty, and the request is still sent.
		switch (requestCode) {
		case 1001:
			params.put("mood_words", newContent);
			break;
		case 1000:
			params.put("nick_name", newContent);
			break;
		case 1002:
			params.put("celphone", newContent);
			break;
		case 1003:
			params.put("landline", newContent);
			break;
		case 1007:
			params.put("email", newContent);
			break;
		case 1015:
            params.put("phone_cornet", newContent);
            break;
		case 1016:
            params.put("landline_cornet", newContent);
            break;
		default:
			break;
		}
		// The network is checked before the equality test, so an unchanged value while offline
		// shows the network toast instead of closing.
		if (!WhistleUtils.isNetworkAvailable(this)) {
			ToastUtils.makeText(ContentInputActivity.this, R.string.network_Unavailable,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.equals(originalContent, newContent)) {
			finish();
		} else {
			progressDialog = WhistleUtils.showLoadingDialog(ContentInputActivity.this, "修改中...", false);
			// Final copy so the anonymous listener can put the value in the result.
			final String finalNewContent = newContent;
			DefaultResponseListener listener = new DefaultResponseListener() {
				
				@Override
				public void onFinish(HttpResponse2 response) {
					// Only a successful response sets RESULT_OK and closes. The dialog is
					// dismissed either way, so on failure the user stays on the screen to retry.
					if (((DataObject) response.data).isOk()) {
						ToastUtils.makeText(ContentInputActivity.this, R.string.modify_success,
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK,
								new Intent().putExtra("key_result_input", finalNewContent));
						finish();
					} 
					WhistleUtils.dismissDialog(progressDialog);
				}
				
			};
			// Message resource handed to the listener for failed requests.
			listener.setErrorMessageRes(R.string.modify_fail);
			WhistleHttpApi.getInstance(this).setUserInfo(params, listener);
		}
	}
	
	protected void editGroupName(String name) {
		// Receives trimmed input, so whitespace-only names are rejected here. The equality check
		// comes before the network check, unlike modifyFieldContent.
		if (TextUtils.isEmpty(name)) {
        	ToastUtils.makeText(this, R.string.group_name_empty, Toast.LENGTH_SHORT).show();
        	return;
        } else if (TextUtils.equals(originalContent, name)) {
        	finish();
        } else if(!WhistleUtils.isNetworkAvailable(this)){
			ToastUtils.makeText(this, R.string.network_Unavailable, Toast.LENGTH_SHORT).show();
        } else{
        	progressDialog = WhistleUtils.showLoadingDialog(this, "修改中...", false);
        	encodedName = name;
        	try {
        		// UTF-8 is a charset every Java platform must support, so the catch falls back to
        		// the raw name assigned just above.
        		encodedName = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	DefaultResponseListener listener = new DefaultResponseListener() {
				
				@Override
				public void onFinish(HttpResponse2 response) {
					if (((DataObject) response.data).isOk()) {
						// The result carries the unencoded name, while the request uses
						// encodedName.
						setResult(RESULT_OK, new Intent().putExtra("key_result_input", name));
						finish();
					}
					WhistleUtils.dismissDialog(progressDialog);
				}
			};
			listener.setErrorMessageRes(R.string.modify_fail);
			WhistleHttpApi.getInstance().optCustomAuthorityGroupInfo(groupId, encodedName, null, 3, listener);
        }
	}
}
