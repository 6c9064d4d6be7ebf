/*
 * Shows the survey page from the URL stored in the "goMenuConfig" preferences in a full-size
 * WebView with JavaScript and DOM storage on and password and form saving off. Alerts from the
 * page's JavaScript are shown as app dialogs. The page can call two methods through the "demo"
 * object. Each one posts to the handler a write of the survey-submitted flag, false for "answer
 * later" and true for submit, and then pops back to the menu.
 */
package com.fenletor.gomenu.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;

@SuppressLint("SetJavaScriptEnabled")
public class SurveyFragment extends Fragment {
	private WebView mWebView;
	/**
	 * Bound to the looper of the thread that constructs the fragment. JavaScript interface calls
	 * arrive on a WebView thread, so their work is posted here.
	 */
	private Handler mHandler = new Handler();
	private static final String TAG = SurveyFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoMenuUIManager.hideMenuInFragment(getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mWebView = new WebView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		SharedPreferences pref = getActivity().getSharedPreferences("goMenuConfig",GoMenuConfig.PRIVATE_MODE);
		String surveyUrl = pref.getString(GoMenuConfig.PREF_SURVEY_URL, GoMenuConfig.DEF_SURVEY_URL);
		
		WebSettings setting = mWebView.getSettings();
		setting.setSavePassword(false);
		setting.setSaveFormData(false);
		setting.setDomStorageEnabled(true);
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		
		// A failure during setup or loading is only printed, and the WebView is still returned.
		try{
			mWebView.setWebChromeClient(new MyWebChromeClient()); 
			// The page sees only the methods marked @JavascriptInterface, under the name "demo".
			mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
			mWebView.loadUrl(surveyUrl);
			Log.d(TAG, surveyUrl);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mWebView;
	}

	final class MyWebChromeClient extends WebChromeClient {
		 @Override
		 public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		  Log.d(TAG, message);
		  GoMenuUIManager.openDialog(getActivity(), R.string.dialog_title, message);

		  // confirm ends the alert for the page, and returning true tells the WebView that the
		  // alert was handled, so it shows no dialog of its own.
		  result.confirm();
		  return true;
		 }
	}
	final class DemoJavaScriptInterface {

		@JavascriptInterface
		public void clickOnAndroid() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "answer later");
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).edit();
					// commit writes synchronously, so the flag is stored before the pop.
					editor.putBoolean(GoMenuConfig.PREF_SURVEY_SUBMITTED, false );
					editor.commit();
					getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}});

		}
		
		@JavascriptInterface
		public void submitAndClose() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "submit");
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE).edit();
					editor.putBoolean(GoMenuConfig.PREF_SURVEY_SUBMITTED, true );
					editor.commit();
					getFragmentManager().popBackStack("menuListBackStack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}});
		}
	}
}
