/*
 * Hosts a barcode-scanner screen inside the home activity. Creating the view hides the app menu
 * and registers this fragment with the embedded scanner child fragment. The back button and any
 * successful scan are both handed to the host activity. The host must be an ItachoDemoHomeActivity
 * for those casts to work.
 */
package com.fenletor.gomenu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.fenletor.gomenu.ItachoDemoHomeActivity;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.core.ExecuteTimeoutReceiver;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;

import me.dm7.barcodescanner.zxing.ScannerFragment;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ItachoOpenTableCameraFragment extends Fragment implements ZXingScannerView.ResultHandler{
	public static final String TAG = ItachoOpenTableCameraFragment.class.getSimpleName();
	
	PointsoftWSClient.ConnectionTask mConnTask;
	ExecuteTimeoutReceiver mExecuteTimeoutReceiver;
	
	private ScannerFragment scanFrag = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GoMenuUIManager.hideMenuInFragment(getActivity());

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scanner, null);
		// Registering this fragment as the result handler is what sends each decoded scan into
		// handleResult.
		scanFrag = (ScannerFragment) getChildFragmentManager().findFragmentById(R.id.scanFrag);
		scanFrag.setScanResultHandler(this);
		
		rootView.findViewById(R.id.activity_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ItachoDemoHomeActivity)getActivity()).closeCamera();
			}
		});
		
		return rootView;
	}

	/**
	 * The decoded content in rawResult is never read; any successful scan just triggers the host
	 * activity's login.
	 */
	@Override
	public void handleResult(Result rawResult) {
		((ItachoDemoHomeActivity)getActivity()).login();
	}
	
	/**
	 * Drops the references to the connection task and timeout receiver; nothing here cancels or
	 * unregisters them.
	 */
	public void clearConntask(){
		mConnTask = null;
		mExecuteTimeoutReceiver = null;
	}
}
