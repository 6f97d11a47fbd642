/*
 * Base of the tabs that read and write one number of the device (radio channel, LED brightness)
 * through a text field that takes digits from min to max.
 */
package com.obterel.gui;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.DeviceTask;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.jetbrains.annotations.Nullable;

/**
 * Each subclass supplies just a read command, a write command and an inclusive range, for example
 * 0 to 15 for a radio channel or 0 to 100 for LED brightness.
 */
abstract class TabIntSettingController extends DcTabController<Integer> {
    private final Function<DcConnection, DcResult> read;
    private final BiFunction<DcConnection, Integer, DcResult> write;
    private final int min, max;

    @FXML private TextField valueTextField;

    TabIntSettingController(Function<DcConnection, DcResult> read, BiFunction<DcConnection, Integer, DcResult> write, int min, int max) {
        super(Integer.class, null, Mode.UPDATE, null);
        this.read = read;
        this.write = write;
        this.min = min;
        this.max = max;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        valueTextField.setTextFormatter(new TextFormatter<>(new DcFilterInteger()));
        valueTextField.textProperty().addListener((o, old, text) -> {
            // The range is inclusive. With 0..15, "15" is valid, while "16" or an emptied field
            // sets settingsValidated false. The parse relies on the text formatter set just above.
            boolean ok = !text.isEmpty() && Integer.parseInt(text) >= min && Integer.parseInt(text) <= max;
            // settings changes only on valid text, so it always holds the last in-range value
            // typed.
            if (ok) settings.set(Integer.parseInt(text));
            settingsValidated.set(ok);
        });
        updateControls(settings.get());
    }

    @Override
    protected DcTask<Integer> newLoadTask() {
        // The read command's payload is the Integer result; a null okMessage leaves the connecting
        // message in place on success.
        return new DeviceTask<>(DcTask.Kind.READ, read, null);
    }

    @Override
    protected DcTask<Integer> newSaveTask() {
        // The value is captured when the task is built, so edits typed while the write runs do not
        // reach the device.
        final int value = settings.get();
        return new DeviceTask<>(DcTask.Kind.WRITE, c -> {
            DcResult r = write.apply(c, value);
            // On ACK the value is read back, so the task returns what the device actually stored.
            // A null or non-ACK write result is returned unchanged, and DeviceTask reports it as
            // an error.
            return r == null || r.getCode() != com.obterel.dc.DcResultCode.ACK ? r : read.apply(c);
        }, DcToolContext.getInstance().getLocalisedTextBundle().getString("task_status_msg_ok_saved"));
    }

    @Override
    protected void resetSettings(Class<?> newTabClass) {
        settings.load(null);
        updateControls(null);
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable Integer value) {
        valueTextField.setDisable(value == null);
        // setText fires the listener above, which writes settingsValidated itself. The next line
        // must therefore come after it, to leave the final state true for a value and false for
        // null.
        valueTextField.setText(value == null ? "" : String.valueOf(value));
        settingsValidated.set(value != null);
    }
}
