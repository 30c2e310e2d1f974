/*
 * Loads the device list, then loads in parallel the flow each device refers to and attaches every
 * parsed flow State to its devices. doInBackground gets a DeviceListDO through DataTask and starts
 * one flow-loading DataTask per distinct flow path. It then blocks on a CountDownLatch until every
 * flow task has reported or two minutes pass. While Prefs reports a pending update, the raw JSON
 * of the device list and of each flow is also kept. That JSON is collected into a map from local
 * file path to content, stored on the result.
 */
package de.solvera.tasks;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.obvovan.lib.backend.dataset.BasicDO;
import de.obvovan.lib.kompost.task.ResultReceiver;
import de.solvera.flow.Parser;
import de.solvera.flow.ParserException;
import de.solvera.flow.State;
import de.solvera.model.Device;
import de.solvera.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class DevicesTask extends DataTask
{
	private static final String TAG = DevicesTask.class.getSimpleName();
	
	public DevicesTask(final Context context, final String targetURL, final ResultReceiver<BasicDO> receiver)
	{
		super(context, targetURL, receiver);
	}
	
	@Override
	protected BasicDO createEmptyDataset()
	{
		return null;
	}
	
	@Override
	protected BasicDO parseStream(final InputStream _inputStream) throws IOException
	{
		// The whole stream is read as UTF-8 text so it can be kept verbatim. Gson turns it into a
		// list and null array entries are dropped, so [{...}, null] yields one device.
		final String deviceDefinitions = IOUtils.toString(_inputStream, "UTF8");
		final List<Device> deviceList = new Gson().fromJson(deviceDefinitions, new TypeToken<List<Device>>()
		{
		}.getType());
		deviceList.removeAll(Collections.singleton(null));
		final DeviceListDO deviceListDO = new DeviceListDO(deviceList);
		if (Prefs.getInstance().isUpdatePending())
			deviceListDO.setDeviceDefinitions(deviceDefinitions);
		return deviceListDO;
	}
	
	@Override
	protected BasicDO doInBackground(final Boolean... _ignoreCache)
	{
		DeviceListDO result = (DeviceListDO) super.doInBackground(_ignoreCache);
		if (result != null)
		{
			final HashMap<String, String> pathToFileMap = new HashMap<String, String>();
			// During an update, missing or empty device JSON makes the whole load return null, so
			// no partial path-to-content map is produced.
			if (Prefs.getInstance().isUpdatePending())
				if (result.getDeviceDefinitions() == null || result.getDeviceDefinitions().isEmpty()) return null;
				else pathToFileMap.put(Prefs.getInstance().getLocalDevicesUrl(mContext), result.getDeviceDefinitions());
			
			final List<Device> devices = result.getDevices();
			// Keys are flow paths, so duplicates collapse: three devices sharing one flow start a
			// single load.
			final Map<String, State> parsedFlows = new HashMap<String, State>();
			for (final Device device : devices)
			{
				parsedFlows.put(device.getFlow(), null);
			}
			
			// One count per distinct flow; with no devices the count is zero and await returns at
			// once.
			final CountDownLatch latch = new CountDownLatch(parsedFlows.size());
			for (final String flowUrl : parsedFlows.keySet())
			{
				final DeviceListDO dldo = result;
				new DataTask(mContext, Prefs.getInstance().getFlowsDir(mContext) + flowUrl,
						new ResultReceiver<BasicDO>()
						{
							@Override
							public void onResult(final BasicDO basicDO)
							{
								if (basicDO != null)
								{
									final StateDO stateDO = (StateDO) basicDO;
									parsedFlows.put(flowUrl, stateDO.getState());
									if (Prefs.getInstance().isUpdatePending()
											&& dldo.getDeviceDefinitions() != null
											&& !dldo.getDeviceDefinitions().isEmpty()
											&& stateDO.getFlowDefinition() != null)
										pathToFileMap.put(
												Prefs.getInstance().getLocalFlowsDir(mContext) + flowUrl,
												stateDO.getFlowDefinition());
								}
								// Counted down on every result, null included, so a failed or
								// unparsable flow does not hold the latch until the timeout.
								latch.countDown();
							}
						})
				{
					@Override
					protected BasicDO parseStream(final InputStream inputStream) throws IOException
					{
						final String flowString = IOUtils.toString(inputStream, "UTF8");
						StateDO sdo;
						try
						{
							final Parser parser = new Parser();
							final State state = parser.parse(flowString);
							sdo = new StateDO(state);
							if (Prefs.getInstance().isUpdatePending())
								sdo.setFlowDefinition(flowString);
						}
						catch (final ParserException ex)
						{
							// A parse error yields null for this flow instead of failing the whole
							// device list.
							Log.e(TAG, String.format("Cannot parse flow '%s'", getTargetUrl()), ex);
							sdo = null;
						}
						return sdo;
					}
				}.executeParallel();
			}
			
			try
			{
				// The boolean returned by await is ignored, so after two minutes the code
				// continues with whatever flows have arrived.
				latch.await(2, TimeUnit.MINUTES);
			}
			catch (final InterruptedException e)
			{
				Log.e(TAG, "Error while waiting for flows", e);
			}
			
			for (final Device device : devices)
			{
				// Devices whose flow did not load within the wait get a null state.
				device.setState(parsedFlows.get(device.getFlow()));
			}
			if (Prefs.getInstance().isUpdatePending())
				result.setPathToFileMap(pathToFileMap);
		}
		return result;
	}
	
	public static class DeviceListDO extends BasicDO
	{
		private final List<Device> devices;
		private String deviceDefinitions;
		private HashMap<String, String> pathToFileMap;
		
		public DeviceListDO(final List<Device> devices)
		{
			this.devices = devices;
		}
		
		public List<Device> getDevices()
		{
			return devices;
		}
		
		public String getDeviceDefinitions()
		{
			return deviceDefinitions;
		}
		
		public void setDeviceDefinitions(final String _deviceDefinitions)
		{
			deviceDefinitions = _deviceDefinitions;
		}
		
		public HashMap<String, String> getPathToFileMap()
		{
			return pathToFileMap;
		}
		
		public void setPathToFileMap(final HashMap<String, String> _pathToFileMaps)
		{
			pathToFileMap = _pathToFileMaps;
		}
		
	}
	
	private static class StateDO extends BasicDO
	{
		private final State state;
		private String flowDefinition;
		
		public String getFlowDefinition()
		{
			return flowDefinition;
		}
		
		public void setFlowDefinition(final String _flowDefinition)
		{
			flowDefinition = _flowDefinition;
		}
		
		private StateDO(final State state)
		{
			this.state = state;
		}
		
		public State getState()
		{
			return state;
		}
	}
}
