/*
 * Defines the picocli root command. Its options hold the serial port and a verbosity count, the
 * listed subcommands handle console tasks, and running it with no subcommand opens the JavaFX GUI.
 * setupVerbosity and getConnection turn the parsed options into a log level and a live connection,
 * so they only reflect the command line once picocli has filled the fields.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcConnectionFactory;
import com.obterel.gui.DcToolApplication;

import java.util.concurrent.Callable;

import javafx.application.Application;

import net.falcioni.lib.util.LogbackConfigurator;

import picocli.CommandLine;

@CommandLine.Command(
        name = "Ratio-Toolbox ",
        version = "Ratio-Toolbox  1.8.8",
        description = {
                "Dive computer (DC) toolkit for production and maintenance tasks.",
                "Important: before using this tool, please put the DC in PC mode and connect it to any USB port."
        },
        parameterListHeading = "%nParameters:%n",
        optionListHeading = "%nOptions:%n",
        commandListHeading = "%nCommands:%n",
        footer = "%nCopyright \u00a9 2019 Ratio Computers. All Rights Reserved.",
        mixinStandardHelpOptions = true,
        subcommands = {
                CommandLine.HelpCommand.class,
                CmdInfo.class,
                CmdUpdate.class,
                CmdNow.class,
                CmdCheckAndUpdate.class
        }
)
public class CliDriver implements Callable<Integer> {
    // startup from console
    @CommandLine.Option(names = {"-p", "--port"},
            paramLabel = "SERIAL_PORT", scope = CommandLine.ScopeType.INHERIT,
            description = {
                    "The serial port connected to the DC.",
                    "If missing, the first ready port will be used."
            })
    public String port;

    // Each -v adds one array element, so -vv gives length 2; with no -v the array stays null,
    // which setupVerbosity maps to level 0.
    @CommandLine.Option(names = {"-v"}, scope = CommandLine.ScopeType.INHERIT,
            description = {
                    "Specify multiple -v options to increase verbosity.",
                    "Examples: `-v -v` or `-vv`."
            })
    public boolean[] verbosity;

    public static void main(String[] args) {
        CliDriver driver = new CliDriver();
        System.exit(new CommandLine(driver).setExecutionStrategy(parsed -> {
            driver.setupVerbosity();
            return new CommandLine.RunLast().execute(parsed);
        }).execute(args));
    }

    @Override
    public Integer call() throws Exception { // default action: launch the GUI
        // Application.launch blocks until the GUI exits, so 0 is returned only after it closes.
        Application.launch(DcToolApplication.class, new String[0]);
        return 0;
    }

    void setupVerbosity() {
        LogbackConfigurator.configureLevel((verbosity != null) ?
                verbosity.length : 0);
    }

    /**
     * @return a live DC connection.
     */
    DcConnection getConnection() {
        // An empty port string counts as missing and falls back to the factory.
        return (port != null && !port.isEmpty()) ?
                new DcConnection(port) : DcConnectionFactory.getDcConnection();
    }
}
