/*
 * Scans the ports listed by DcConnectionFactory for a dive computer or transmitter and records the
 * first match in the shared DcToolContext. For each port that opens it asks for equipment info,
 * and if none comes back it probes for an active bootloader. A match stores the connection plus
 * either the descriptor or the bootloader and returns true, while null means stopped or nothing
 * found. In MILITARY builds the scan ends after the first port and returns true whether or not a
 * device answered, unless stopped.
 */
package com.obterel.tasks;

import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcConnectionFactory;
import com.obterel.dc.DcEquipmentBase;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindDiveComputerTask extends DcTask<Boolean>
{
	private static final Logger Log = LoggerFactory.getLogger(FindDiveComputerTask.class);

	public FindDiveComputerTask()
	{
		super(Kind.READ);
	}

	@Override
	protected Boolean call()
	{


		final DcToolContext context = DcToolContext.getInstance();
		DcOfflineContext.getInstance();
		final ResourceBundle bundle = context.getLocalisedTextBundle();
		final DcConnection[] cables;

		this.updateMessage(bundle.getString("task_status_msg_looking_for_device"));
		this.updateProgress(-1L, -1L);
		// A stop request returns null, which looks the same to the caller as finding nothing.
		if(shouldStop()) return null;

		cables = DcConnectionFactory.listDcConnections();
		Log.debug("{} ports found.", cables.length);


		for(final DcConnection cable : cables)
		{

			if(shouldStop()) return null;
			// In non-MILITARY builds a port that fails to open is skipped without a log entry.
			if(cable.open())
			{
				// The try-with-resources calls close on the port on every exit from the block,
				// including the returns after it is stored in the context.
				try(final DcConnection openCable = cable)
				{
					if(shouldStop()) return null;

					final DcEquipmentBase device = cable.getEquipmentInfo("Not a device (DC/TX) or DC isn't in PC Mode");
					if(shouldStop()) return null;

					if(device != null)
					{
						Log.info("Found {} connected on port {}",
						         device.model.bootloader.isDiveComputer()? "DC" : "TX",
						         cable.getPortName());

						context.setDcConnection(cable);
						context.setDcDescriptor(device);
						// MILITARY builds also hand the descriptor to DcOfflineContext.
						if (DcToolBuildConst.MILITARY) DcOfflineContext.getInstance().SetDeviceData(device);
						return true;
					}

					// The bootloader is probed only when no equipment info came back from this
					// port.
					final DcBootloader bootloader = cable.probeActiveBootloader();
					if(shouldStop()) return null;

					if(bootloader != null)
					{
						Log.info("Found {} connected on port {} with an active bootloader",
						         bootloader.isDiveComputer()? "DC" : "TX",
						         cable.getPortName());

						context.setDcConnection(cable);
						context.setDcBootloader(bootloader);

						return true;
					}

					if (DcToolBuildConst.MILITARY) return true;

					if (DcToolBuildConst.MILITARY)
					{
						Log.trace("MILITARY EDITION: cable connected but not device connected to cable");
						return true;
					}
					else
					{
						// The port is logged as discarded and the loop moves on to the next one.
						Log.error("Not a DC/TX, port {} discarded", cable.getPortName());
					}
				}
			}

			if (DcToolBuildConst.MILITARY)
			{
				Log.trace("MILITARY EDITION: cable connected but not device connected to cable");
				return true;
			}
		}


		if (DcToolBuildConst.MILITARY)
		{
			Log.trace("MILITARY EDITION: cable not connected");
			return true;
		}
		else
		{
			// Reached only in non-MILITARY builds, after every listed port has failed or when none
			// were listed.
			Log.error("No device (DC/TX) found.");
			this.updateMessage(bundle.getString("task_status_msg_err_device_not_found"));
			return null;
		}
	}
}
