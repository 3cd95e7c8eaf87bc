/*
 * Lets a user request cancellation of an order identified by the "orderid" and "ordertype" extras.
 * On start it fetches the allowed cancellation reasons for that order into a spinner, keeping the
 * parsed ReasonModel list in step with the spinner positions. Choosing the reason with id 9999
 * unlocks a free-text field with a live characters-left counter. Pressing send checks the stored
 * user session and the selection, then POSTs the order, reason and user credentials. A successful
 * reply opens a dialog fragment whose OK button calls back into the activity to close it.
 */
package com.renrenor.batamciti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.andreabaccega.widget.FormEditText;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renrenor.batamciti.model.ReasonModel;
import com.renrenor.batamciti.utility.Helper;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCancelActivity extends SherlockFragmentActivity {
	private ActionBar mActionBar;
	private Spinner spnReason;
	private FormEditText txtOtherReason;
	private TextView tvOtherReasonCount;
	private Button btnSend;
	/**
	 * Used only to show how many characters remain; it sets no limit on the field itself.
	 */
	private static int _totalChar = 250;
	private long mOrderID;
	private String mOrderType;
	/**
	 * Stays 0 until a reason is picked; a send attempt returns without a request while it is 0.
	 */
	private int mReasonID = 0;
	/**
	 * Index i here matches spinner position i, because both lists are filled in the same loop.
	 */
	private ArrayList<ReasonModel> mReasons;

	private static String API_URL = "https://www.placeguide.example/svc2/request_cancel";
	/**
	 * %s takes the order type and %d the order id.
	 */
	private static String API_REASONS_URL = "https://www.placeguide.example/svc2/cancellation_reasons/API_TOKEN_PLACEHOLDER/%s/%d";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add this before setContentView
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_requestcancel);

		Bundle extras = getIntent().getExtras(); 
		  if(extras !=null)
		  {
			  mOrderID = extras.getLong("orderid");
			  mOrderType = extras.getString("ordertype");
		}

		spnReason = (Spinner) findViewById(R.id.spnReason);
		txtOtherReason = (FormEditText) findViewById(R.id.txtOtherReason);
		tvOtherReasonCount = (TextView) findViewById(R.id.tvOtherReasonCount);
		btnSend = (Button) findViewById(R.id.btnSend);
		
		txtOtherReason.addTextChangedListener(mTextEditorWatcher);
		tvOtherReasonCount.setText(getString(R.string.left_char) + " " + String.valueOf(_totalChar));
		
		// Each selection updates mReasonID and enables or clears the free-text field to match the
		// chosen reason.
		spnReason.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				spnReason.setSelection(position);
				updateOtherReasonEnabled();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnSend.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				processRequestCancel();
			}
		});

		loadReasons();
		txtOtherReason.setEnabled(false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    finish();
	    return true;
	}
	
	/**
	 * Fills the spinner from the reasons endpoint; until this succeeds the spinner has no adapter,
	 * so sending is stopped by the invalid-row check.
	 */
	private void loadReasons(){
		setSupportProgressBarIndeterminateVisibility(true);
	    
		String url = String.format(API_REASONS_URL, mOrderType, mOrderID);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				if(response== null){
				    Toast toast = Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT);
					toast.show();
				}else{
					try {
						JSONObject jObject = new JSONObject(response);
						JSONArray arrItem = jObject.getJSONArray("data");
						// An empty list leaves the spinner empty and mReasons unset, with no
						// message shown.
						if(arrItem.length()==0){
							return;
						}
						
						mReasons = new ArrayList<ReasonModel>();
						ArrayList<String> listReason = new ArrayList<String>();
						
						for(int i=0;i<arrItem.length();i++){
							JSONObject jItem = arrItem.getJSONObject(i);
							mReasons.add(new ReasonModel(jItem));
							// The spinner shows each entry's "description" text, while the full
							// entry goes to mReasons.
							listReason.add(jItem.getString("description"));
						}
						ArrayAdapter<String> reasonAdapter = new ArrayAdapter<String>(RequestCancelActivity.this, android.R.layout.simple_spinner_item, listReason); 
						reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnReason.setAdapter(reasonAdapter);
					} catch (JSONException e) {
						Log.e("log_tag", "Error parsing data "+e.toString());
						Toast.makeText(RequestCancelActivity.this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, String response) {
				Toast.makeText(RequestCancelActivity.this, R.string.error_network_problem, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				setSupportProgressBarIndeterminateVisibility(false);
			}
			
		});
	}
	
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		   public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		   }

		   public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
			   
			   // Counts down from the limit: after typing 40 characters the label reads the
			   // left_char text followed by 210.
			   tvOtherReasonCount.setText(getString(R.string.left_char) + " " + String.valueOf((_totalChar-s.length())));
		   }

		   public void afterTextChanged(Editable s) {
		   }
	};
	
	/**
	 * Looks up the ReasonModel at the spinner's position; any reason other than 9999 also empties
	 * the text field, so a stale explanation is never posted.
	 */
	private void updateOtherReasonEnabled(){
		
		if(spnReason.getSelectedItemId() != Spinner.INVALID_ROW_ID){
			ReasonModel selReason = mReasons.get(spnReason.getSelectedItemPosition());
			mReasonID = selReason.getID();
			if(mReasonID == 9999) //other
				txtOtherReason.setEnabled(true);
			else{
				txtOtherReason.setText("");
				txtOtherReason.setEnabled(false);
			}
		}
	}
	
	public void processSucceed(){
		finish();
	}
	
	/**
	 * Runs the checks in order, session, then selection, then reason and text validity, and stops
	 * at the first failure before any network call.
	 */
	private void processRequestCancel() {
		
		Helper.hideSoftKeyboard(this);
		
		try {
			JSONObject juser = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
					MainActivity.PREF_NAME,
					MainActivity.PREF_KEY_USER);
		
	
			// An empty stored user object means no session, so the login screen opens and nothing
			// is sent.
			if(juser.length() == 0){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				
				Toast.makeText(getApplicationContext(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
			    return;
			}
			
			if(spnReason.getSelectedItemId() == Spinner.INVALID_ROW_ID){
			    Toast.makeText(getApplicationContext(), getString(R.string.error_cancellation_reason_not_selected), Toast.LENGTH_SHORT).show();
			    return;
			}
			
			ReasonModel selReason = mReasons.get(spnReason.getSelectedItemPosition());
			mReasonID = selReason.getID();
			
			// For the 9999 reason the text field must also pass its own validation before sending.
			if(mReasonID==0 || (mReasonID==9999 &&	!txtOtherReason.testValidity())){
			    return;
			}
		    
			String otherReason = txtOtherReason.getText().toString();
		    
		    ShowProgressBar();
		    btnSend.setText(R.string.please_wait);
		    // The button stays disabled until onFinish re-enables it, so one tap sends one
		    // request.
		    btnSend.setEnabled(false);

			RequestParams params = new RequestParams();
			params.put("orderid", String.valueOf(mOrderID));
			params.put("ordertype", mOrderType);
			params.put("reasonid", String.valueOf(mReasonID));
			params.put("reasonother", otherReason);
			// getString throws JSONException if the stored user lacks "id" or "access_key"; the
			// outer catch handles that, as it does errors from loading the preferences.
			params.put("userid", juser.getString("id"));
			params.put("token", MainActivity.API_TOKEN);
			params.put("accesskey", juser.getString("access_key"));

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(API_URL, params, new AsyncHttpResponseHandler() {
			    
			    @Override
			    public void onSuccess(String response) {
			    	if(response== null){
			    	    Toast toast = Toast.makeText(getBaseContext(), R.string.error_network_problem, Toast.LENGTH_SHORT);
			    		toast.show();
					}else{
				    	try {
				    		JSONObject result = new JSONObject(response);
				    		
				    		// The server's "message" text is shown either way: in a dialog on
				    		// success, as a long toast otherwise.
				    		if(result.getBoolean("success")){
				    			DialogFragment newFragment = MyAlertDialogFragment.newInstance("Completed", result.getString("message"));
						        newFragment.show(getSupportFragmentManager(), "dialog");
				    		}else
				    		    Toast.makeText(getApplicationContext(), result.getString("message"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
						}
					}
			    }
			    
			    @Override
			    public void onFailure(Throwable error, String response) {
			      Toast.makeText(getApplicationContext(), "Request cancellation failed", Toast.LENGTH_SHORT).show();
			    }
			    
			    @Override
			    public void onFinish() {
			      // Runs after success or failure, restoring the spinner and the send button.
			      setSupportProgressBarIndeterminateVisibility(false);
			      
			      btnSend.setText(R.string.send);
			      btnSend.setEnabled(true);
			    }
			    
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	public void ShowProgressBar(){
		setSupportProgressBarIndeterminateVisibility(true);
	}
	
	public void HideProgressBar(){
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Passes title and message through the arguments bundle rather than fields, so the fragment
	 * manager can rebuild the dialog with the same text.
	 */
	public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(String title, String message) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                // Casts the hosting activity, so this dialog only works when shown
                                // from RequestCancelActivity; OK closes that screen.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	((RequestCancelActivity)getActivity()).processSucceed();
                                }
                            }
                    )
                    .create();
        }
    }
}
