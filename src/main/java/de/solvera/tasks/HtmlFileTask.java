/*
 * Loads an HTML file through DataTask's file-or-URL handling and keeps its text only while an
 * update is pending.
 */
package de.solvera.tasks;

import android.content.Context;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.util.Prefs;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HtmlFileTask extends DataTask
{
	public HtmlFileTask(final Context _context, final String _targetURL, final ResultReceiver<BasicDO> receiver)
	{
		super(_context, _targetURL, receiver);
	}

	@Override
	protected BasicDO parseStream(final InputStream inputStream) throws IOException
	{
		// Outside a pending update the stream is not read and null is returned, so the receiver
		// gets no dataset. During one, the whole stream becomes a UTF-8 string.
		return Prefs.getInstance().isUpdatePending() ? new HtmlFileDO(IOUtils.toString(inputStream, "UTF8")) : null;
	}

	@Override
	protected BasicDO createEmptyDataset()
	{
		return null;
	}
	
	public static class HtmlFileDO extends BasicDO
	{
		private String htmlFile;
		
		public HtmlFileDO(final String _htmlFile) 
		{
			htmlFile = _htmlFile;
		}

		public String getHtmlFile()
		{
			return htmlFile;
		}
	}
}
