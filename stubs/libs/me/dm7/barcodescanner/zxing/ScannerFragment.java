// Stand-in for the barcode-scanner sample's ScannerFragment (me.dm7.barcodescanner.zxing; the
// library itself, which provides ZXingScannerView, is on the classpath): a support Fragment
// showing a ZXingScannerView. The camera runs between onResume and onPause; each decoded Result
// is handed to the handler given to setScanResultHandler.
package me.dm7.barcodescanner.zxing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;

public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
	private ZXingScannerView scannerView;
	private ZXingScannerView.ResultHandler resultHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scannerView = new ZXingScannerView(getActivity());
		scannerView.setResultHandler(this);
		return scannerView;
	}

	public void setScanResultHandler(ZXingScannerView.ResultHandler handler) {
		resultHandler = handler;
	}

	@Override
	public void handleResult(Result rawResult) {
		ZXingScannerView.ResultHandler handler = resultHandler;
		if (handler != null) {
			handler.handleResult(rawResult);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scannerView != null) {
			// ZXingScannerView clears its handler after each result; set it again for this run
			scannerView.setResultHandler(this);
			scannerView.startCamera();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (scannerView != null) {
			scannerView.stopCamera();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scannerView = null;
	}
}
