/*
 * Shows a page, given either as an http address or as a local file path, in a WebView. The address
 * and two placeholder texts travel through the fragment arguments into fields. onActivityCreated
 * then wires up the WebView and calls loadUrl, whose background PlainTextTask fetches the text,
 * fills in the placeholders and hands the result to the WebView. Taps on telephone and mail links
 * inside the page become dial and mail-chooser intents instead of navigation. The action button
 * container is shown or hidden by a flag, which setShowActionButton must set before the view is
 * built.
 */
package de.solvera.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.backend.dataset.DOPlainText;
import de.obvovan.lib.backend.task.PlainTextTask;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.R;
import de.solvera.util.TrackingUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebViewFragment extends Fragment
{
	private String url;
	private String headline;
	private String subtitle;
	private WebView webView;
	/**
	 * Read only in onActivityCreated, so changing it after that has no effect on the visible
	 * container.
	 */
	private boolean showActionButton = true;

	/**
	 * The three values go through a Bundle so they survive the fragment being recreated; onCreate
	 * reads them back under the same keys, which must stay in sync with these.
	 */
	public static WebViewFragment newInstance(String _url, String _headline, String _subtitle)
	{
		WebViewFragment fr = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString("webViewUrl", _url);
		args.putString("headline", _headline);
		args.putString("subtitle", _subtitle);

		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		url = getArguments().getString("webViewUrl");
		headline = getArguments().getString("headline");
		subtitle = getArguments().getString("subtitle");
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState)
	{
		return _inflater.inflate(R.layout.fragment_webview, _container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle _savedInstanceState)
	{
		super.onActivityCreated(_savedInstanceState);

		webView = (WebView) getView().findViewById(R.id.web_view);

		LinearLayout actionButtonContainer = (LinearLayout) getView().findViewById(R.id.ll_btn_webview);
		if (actionButtonContainer != null)
		{
			actionButtonContainer.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
		}
		// Returning true from shouldOverrideUrlLoading tells the WebView the app handled the link;
		// false lets the WebView navigate to it normally.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean processed = false;

				// The parameter url shadows the fragment's field, so this checks the tapped link,
				// not the page address. Dial links open the dialer with the number filled in
				// rather than placing a call.
				if (url.startsWith(getString(R.string.tel_url_fragment)))
				{
					TrackingUtil.trackHotlineCall();
					Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(url));
					startActivity(intent);
					processed = true;
				}
				else if(url.startsWith(getString(R.string.mailto_url_fragment)))
				{
					TrackingUtil.trackHotlineCall();
					Intent intent = new Intent(Intent.ACTION_SENDTO);

					intent.setType(getString(R.string.mail_mime_type));

					// Only links that also start with the hotline prefix get the prefilled subject
					// and body; other mail links open with just the address.
					if(url.startsWith(getString(R.string.mailto_hotline_url_fragment))) {

						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mailto_hotline_subject));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mailto_hotline_body));
					}
					intent.setData(Uri.parse(url));

					startActivity(Intent.createChooser(intent, getString(R.string.mail_chooser_headline)));
					processed = true;

				}
				// Any other URL is loaded by the WebView itself

				return processed;
			}
		});
		// Runs after the WebViewClient is attached, so links on the first page are already
		// intercepted.
		loadUrl(url, headline, subtitle);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Requires onActivityCreated to have run, since onResult writes into webView; calling it again
	 * replaces the shown page with the new result.
	 */
	public void loadUrl(String _url, final String _headline, final String _subtitle)
	{
		new PlainTextTask(getActivity(), _url, new ResultReceiver<BasicDO>()
		{
			@Override
			public void onResult(BasicDO _obj)
			{
				// A null result, from a failed file read or download, leaves the WebView showing
				// whatever it had before.
				if (_obj != null)
				{
					String plainText = ((DOPlainText) _obj).getText();
					// A placeholder stays literally in the page when its matching text is null or
					// empty.
					if (!TextUtils.isEmpty(_headline))
					{
						plainText = plainText.replace("@title@", _headline);
					}
					if (!TextUtils.isEmpty(_subtitle))
					{
						plainText = plainText.replace("@subtitle@", _subtitle);
					}
					// Relative images, links and stylesheets in the text resolve against the app's
					// asset folder; a null MIME type makes the WebView treat the data as
					// text/html.
					webView.loadDataWithBaseURL("file:///android_asset/", plainText, null, "UTF-8", null);
				}
			}
		})
		{
			@Override
			protected BasicDO doInBackground(Boolean... _ignoreCache)
			{
				BasicDO res;
				// Anything not starting with "http" (which also covers https) is read as a local
				// file path and parsed with the task's parseStream; web addresses go through the
				// parent's normal download.
				if (!getTargetUrl().startsWith("http"))
				{
					// is file, so read right from there
					InputStream is = null;
					try
					{
						is = new BufferedInputStream(new FileInputStream(getTargetUrl()));
						res = parseStream(is);
					}
					catch (IOException _e)
					{
						// A read failure is logged and yields null, so onResult skips loading.
						Log.w("WebViewFragment", "cannot open", _e);
						res = null;
					}
					finally
					{
						if (is != null)
						{
							try
							{
								// A failure while closing is ignored because the result has
								// already been parsed by then.
								is.close();
							}
							catch (IOException _e)
							{
							}
						}
					}
				}
				else
				{
					res = super.doInBackground(_ignoreCache);
				}
				return res;
			}
		}.executeParallel();
	}

	public void setShowActionButton(boolean _showActionButton)
	{
		showActionButton = _showActionButton;
	}
}
