/*
 * Downloads one dive from a connected dive computer and writes it as a legacy XML file under the
 * user's home folder. call opens the connection and loads the dive header and then its sample
 * chunks. It closes the connection, picks an output folder, builds a file name from model, serial,
 * dive number and start time, and writes the XML. Each step reports through updateMessage and
 * stops with null on a stop request or an error, so null means no export and the range field means
 * success. In MILITARY builds the export also copies depth, date, runtime and mode into the
 * desktop dive database, and a static helper copies an existing XML file into the per-serial
 * folder derived from its name.
 */
package com.obterel.tasks;

import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcDive;
import com.obterel.dc.DcDiveExportLegacyXml;
import com.obterel.dc.DcDiveRange;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.jsondata.DivesJsonData;
import com.obterel.util.DiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports dive data from DC to a local file.
 * The output file will be saved in a per-device subfolder of the <b>Ratio-Computers</b> folder in the user's home.
 */
public class DiveExportToDesktopTask extends DcTask<DcDiveRange>
{
	private static final Logger Log = LoggerFactory.getLogger(DiveExportToDesktopTask.class);

	/**
	 * Source of every status message; each key is read with getString, which throws
	 * MissingResourceException if the bundle lacks it.
	 */
	private final @NotNull ResourceBundle  bundle;
	private final @NotNull DcConnection    connection;
	private final @NotNull DcEquipmentBase equipment;
	/**
	 * Its dive field selects the dive to download, and the same object is what call returns on
	 * success.
	 */
	private final @NotNull DcDiveRange     range;

	/**
	 * Creates a new task ready to be started.
	 *
	 * @param usertext   mandatory localised text bundle
	 * @param connection mandatory connection to the DC/TX to be used
	 * @param equipment  descriptor of the DC/TX to which <param>connection</param> is open
	 * @param range      range holding the dive to load from the DC/TX
	 */
	public DiveExportToDesktopTask(
			final @NotNull ResourceBundle  usertext,
			final @NotNull DcConnection    connection,
			final @NotNull DcEquipmentBase equipment, final @NotNull DcDiveRange range)
	{
		super(Kind.UNKNOWN);
		this.bundle     = usertext;
		this.connection = connection;
		this.equipment  = equipment;
		this.range      = range;
	}

	/**
	 * Downloads from the DC/TX the dive specified in object field <b>range</b> and exports it to a file.
	 *
	 * @return the same object <b>range</b> that is a field of the task, null on error
	 */
	@Override
	protected DcDiveRange call()
	{
		this.updateMessage(bundle.getString("task_status_msg_connect_to_dc"));
		this.updateProgress(-1L, -1L);
		// Stop is checked before opening the port, so a task that is already stopped never touches
		// the device.
		if(shouldStop()) return null;

		// A failed open ends the task with the not-connected message; nothing needs closing
		// because nothing was opened.
		if(!this.connection.open())
		{
			this.updateMessage(bundle.getString("task_status_msg_err_dc_not_connected"));
			return null;
		}

		final DcDive dive;
		// The try-with-resources closes the connection on every exit from the block, early returns
		// included, so the folder and file steps below run with the device already released and
		// the dive held in memory.
		try(final DcConnection openConnection = this.connection)
		{
			if(shouldStop()) return null;

			// The header is requested before any sample, since the sample request is logged as a
			// protocol violation when the device has not seen a header request.
			dive = this.loadDiveHeader(this.connection);
			if(dive == null) return null;
			Log.trace("Dive #{}: header loaded, expected {} samples", range.dive, dive.countSamples());

			// False covers both errors and stop requests; any status message has already been set
			// inside.
			if(!this.loadDiveSamples(this.connection, dive)) return null;
		}

		Log.trace("Dive #{} successfully loaded", range.dive);

		final File folder = this.getPathToOutputFolder();
		if(folder == null) return null;

		final File file = this.getPathToOutputFile(dive, folder);
		if(file == null) return null;

		if(!this.exportDiveToFile(dive, file)) return null;

		Log.trace("Dive {} successfully exported to file: {}", range.dive, file);
		// A dive whose samples ended early is still exported and returned as success; only the
		// final message changes to the truncated one.
		final boolean      truncated  = (dive.countMissingSamples() > 0);
		final String       text       = bundle.getString(truncated? "task_status_msg_err_dive_truncated" : "task_status_msg_ok_dive_exported");
		this  .updateMessage(text);
		return  range;
	}

	/**
	 * Downloads the header from the DC and converts it to a DcDive object.
	 *
	 * @param manager connection to the DC
	 * @return the downloaded header object on success, null on error
	 */
	private @Nullable DcDive loadDiveHeader(final @NotNull DcConnection manager)
	{
		final int diveNumber = range.dive;
		Log.trace("Trying to get dive header of dive #{} from {}", diveNumber, this.equipment.model);
		final DcResult result = manager.commands.getDcDiveHeader(diveNumber);
		// A null result means the command could not be issued; updateMessageForError(null) reports
		// a generic error.
		if(result == null)
		{
			this.updateMessageForError(null);
			return null;
		}

		// Stop is checked on both sides of the blocking wait, so a stop request is honoured before
		// and after the device answers.
		if(shouldStop()) return null;
		result.waitForCompletion();
		if(shouldStop()) return null;

		// Non-ACK replies: codes 88 and 95 get dedicated messages matching their log text, and any
		// other code hands the whole result to updateMessageForError.
		if(result.getCode() != DcResultCode.ACK)
		{
			switch(result.getErrorCode())
			{
				case 88:
					Log.error("No dive recorded by this DC");
					this.updateMessage(bundle.getString("task_status_msg_err_no_dives"));
					return null;
				case 95:
					Log.error("Dive #{}: header is missing from NVM", diveNumber);
					this.updateMessage(bundle.getString("task_status_msg_err_dive_not_found"));
					return null;
				default:
					this.updateMessageForError(result);
					return null;
			}
		}

		// With a null payload nothing is set and call stops without a new status message.
		final DcDive header = (DcDive) result.getPayload();
		if(header != null)
		{
			// Equipment and dive number are attached here because the sample loop and the file
			// name read them back from the dive object.
			header.setEquipment(this.equipment);
			header.setDiveNumber(diveNumber);
		}
		return header;
	}

	/**
	 * Downloads all the samples of a dive from DC/TX. <b>Note:</b> downloads may not be complete.
	 *
	 * @param manager connection to the DC
	 * @return true on success, false on errors
	 */
	private boolean loadDiveSamples(final @NotNull DcConnection manager, final @NotNull DcDive dive)
	{
		// Chunks are requested until samplesLoaded is true; sequence starts at 1 and grows by 3
		// after each accepted chunk, so the requests go 1, 4, 7, and so on.
		int sequence = 1;
		final int diveNumber = dive.getDiveNumber();

		while(!dive.samplesLoaded())
		{
			final String percent = String.valueOf(dive.percentageLoaded());
			// The percentage string fills the {0} placeholder of the localised pattern, so
			// progress is reported once per chunk, before each request.
			this.updateMessage(new MessageFormat(bundle.getString("task_status_msg_reading_dive_percentage")).format(new Object[] { percent }));
			final DcResult result = manager.commands.getDcDiveSamples(sequence);
			if(result == null)
			{
				this.updateMessageForError(null);
				return false;
			}

			// As with the header, stop is checked before and after waiting for the device's reply.
			if(shouldStop()) return false;
			result.waitForCompletion();
			if(shouldStop()) return false;
			if(result.getCode() != DcResultCode.ACK)
			{
				switch(result.getErrorCode())
				{
					case 95:
						Log.error("Dive #{}, sample #{}: NVM unreadable", diveNumber, sequence);
						this.updateMessage(bundle.getString("task_status_msg_err_nvm_ureadable"));
						return false;
					case 88:
						Log.error("No dive recorded by this DC");
						this.updateMessage(bundle.getString("task_status_msg_err_no_dives"));
						return false;

					case 89:
						Log.error("Protocol violation: DC has not seen the mandatory dive header request");
						this.updateMessage(bundle.getString("task_status_msg_err_dive_not_found"));
						return false;

					// '0' is a char constant compared with the int error code; returning true
					// keeps the partial dive, which call later reports as truncated through
					// countMissingSamples.
					case '0':
						/*---------------------------------------------
						The DC ended the samples early: keep the
						samples loaded so far.
						 */
						Log.error("Early termination of samples");
						return true;
					default:
						this.updateMessageForError(result);
						return false;
				}
			}

			// The loop ends only when addSamples brings the dive to samplesLoaded, or when an
			// error or stop returns early.
			final byte[] data = (byte[]) result.getPayload();
			dive.addSamples(data);
			sequence += 3;
		}

		return true;
	}

	/**
	 * Gets the folder that will hold the exported file.
	 *
	 * @return folder where the exported file will be written
	 */
	private File getPathToOutputFolder()
	{
		// Paths are built by appending slash-separated names to user.home, which
		// java.io.File accepts on every system.
		String homePath = System.getProperty("user.home");

		Log.trace("STO CERCANDO HOMEPATH : {}", homePath);

		File ratioFolder = new File(homePath 	+ "/Ratio-Computers");

		Log.trace("STO CERCANDO RATIOFOLDER PATH : {}", ratioFolder.getPath());
		// The mkdir result is ignored, so an existing folder and a failed creation look the same
		// here; only the non-MILITARY branch checks that the device folder exists.
		ratioFolder.mkdir();
		if (DcToolBuildConst.MILITARY)
		{
			File ratioSpecificDeviceFolder = new File(homePath 	+ "/Ratio-Computers/"+equipment.serialNumber.toString());
			ratioSpecificDeviceFolder.mkdir();
			return ratioSpecificDeviceFolder;
		}
		else
		{
			Log.trace("STO CERCANDO HOMEPATH : {}", homePath);

			File ratioSpecificDeviceFolder = new File(homePath 	+ "/Ratio-Computers/"+equipment.serialNumber.toString());
			ratioSpecificDeviceFolder.mkdir();
			// Fallback order is device folder, Desktop, Documents, then the home folder itself, so
			// a File is returned in every case.
			if(ratioSpecificDeviceFolder.isDirectory()) {
				return ratioSpecificDeviceFolder;
			} else {
				File folder;
				folder = new File(homePath, "Desktop");
				if(folder.isDirectory()) return folder;

				folder = new File(homePath, "Documents");
				if(folder.isDirectory()) return folder;

				return new File(homePath);
			}
		}
	}

	/**
	 * Gets the name of the file to be exported.
	 *
	 * @param dive object to be exported
	 * @return absolute path to the file
	 */
	private File getPathToOutputFile(final @NotNull DcDive dive,final @NotNull File folder)
	{
		// For bootloader B, serial S and dive 7 the name is "B_S-dive_7-" followed by the start
		// date and time digits and ".xml"; B and S appear through their toString.
		final StringBuffer pathRatio = new StringBuffer();
		final SimpleDateFormat formatter = new SimpleDateFormat("-yyyyMMdd_HHmmss");

		pathRatio.append(this.equipment.model.bootloader).append('_').append(this.equipment.serialNumber);
		pathRatio.append("-dive_").append(dive.getDiveNumber());
		// The formatter appends to the end of the buffer, and its pattern starts with '-', which
		// separates the timestamp from the dive number.
		formatter.format(dive.getStartTimestamp(),pathRatio,new FieldPosition(1));
		pathRatio.append(".xml");

		return new File(folder,pathRatio.toString());
	}

	/**
	 * Exports the dive to a legacy XML file.
	 *
	 * @param dive object to be exported
	 * @param target destination file.
	 * @return true on success, false on errors
	 */
	private boolean exportDiveToFile(final @NotNull DcDive dive, final @NotNull File target)
	{
		final DcDiveExportLegacyXml exporter = new DcDiveExportLegacyXml(this.equipment, this.range.dive, DcDiveExportLegacyXml.XML_FORMAT_UPDATED1, dive.getParser());

		try
		{
			final String path = target.getAbsolutePath();
			// FileOutputStream truncates an existing file, so exporting the same dive with the
			// same start time overwrites the earlier file.
			final FileOutputStream bytes = new FileOutputStream(path);
			final OutputStreamWriter output = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
			// The return value is decided by export alone; the MILITARY database update below runs
			// whether or not export succeeded.
			final boolean ok = exporter.export(output);

			/**
			 * AGGIORNO IL DATABASE CON LA DIVE APPENA SCARICATA SE SIAMPA BUILD MILITARE
			 */
			if (DcToolBuildConst.MILITARY)
			{
				Log.trace("INIZIO AGGIORNAMENTO DB CON ULTIMA DIVE CARICATA");

				Log.trace("MI PRENDO L'HEADER DELL'XML APPENA FATTO FUMANTE");
				DiveData diveentry = new DiveData(new File(path));

				Log.trace("mi prendo l'immersione appena scaricata  ID: {} DEVICE: {}", this.range.dive, equipment.serialNumber.toString());
				DivesJsonData storedDive = DcDesktopDatabase.getInstance().getDive(equipment.serialNumber.toString(), this.range.dive);
				Log.trace("CARICO MAX {} E AVG {}", diveentry.getHeaderData().depthMax, diveentry.getHeaderData().avgDepth);
				storedDive.setMaxDepth(diveentry.getHeaderData().depthMax);
				storedDive.setAvgDepth(diveentry.getHeaderData().avgDepth);

				Date date = new Date(diveentry.getHeaderData().UTCStartingTimeS);
				storedDive.setDate(date);
				Log.trace("CARICO UN'IMMERSIONE DATATA AL: {}", date);
				Log.trace("CARICO RUNTIME {} E DIVEMODE {}", (diveentry.getHeaderData().diveSamples * 10), diveentry.getHeaderData().diveMode);
				// Runtime is the sample count times 10, for example 120 samples give 1200.
				storedDive.setRuntime(diveentry.getHeaderData().diveSamples * 10);

				storedDive.setDiveMode(diveentry.GetSample(0).modeOCSCRCCRGauge);

				Log.trace("CHIEDO AL DB DI AGGIORNARE I DATI DELL'IMMERSIONE");
				DcDesktopDatabase.getInstance().updateJsonDB(DcDesktopDatabase.DBPolicies.DIVES);

			}
			return ok;
		}
		catch(FileNotFoundException e)
		{
			Log.error("Error while creating output file: {}", e.getMessage());
		}
		catch(SecurityException e)
		{
			Log.error("Not enough permissions to create output file: {}", e.getMessage());
		}

		return false;
	}

	/**
	 * Copies an XML file into the Ratio-Computers folder named after the serial found in its file
	 * name; a null file, or a name with no '-', does nothing.
	 */
	public static void importXMLFileToDestination(File file){

		if (file != null && file.getName().contains("-"))
		{

			String fileName = file.getName();
			// For "B_S-dive_7-....xml" the text before the first '-' is "B_S" and the part after
			// its last '_' is "S".
			String serialNumber = fileName.substring(0, fileName.indexOf("-"));
			serialNumber = serialNumber.substring(serialNumber.lastIndexOf("_") + 1);
			File destinationFolder = (new File(System.getProperty("user.home") +"/Ratio-Computers/"+serialNumber));
			destinationFolder.mkdir();

			// An existing file of the same name is replaced, and file attributes such as
			// timestamps are copied along.
			CopyOption[] options = {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};
			Path srcFile = Paths.get(file.getAbsolutePath());
			Path dstFile = Paths.get(destinationFolder.getPath()+"/"+fileName);

			try
			{
				Files.copy(srcFile, dstFile, options);

			}
			catch (IOException e)
			{
				// copy failures are ignored
			}
		}
	}
}
