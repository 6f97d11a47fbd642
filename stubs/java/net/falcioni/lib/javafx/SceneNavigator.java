/*
 * Stand-in for the maker's helper library (not available): loads a controller's FXML view (named
 * by its static FXML_LAYOUT field) with the resource bundle and shows it on the main stage, keeping
 * the previous scenes for back().
 */
package net.falcioni.lib.javafx;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class SceneNavigator {
    private static final SceneNavigator INSTANCE = new SceneNavigator();

    public static final class Panel {
        public final Parent root;
        public final Object controller;

        Panel(Parent root, Object controller) {
            this.root = root;
            this.controller = controller;
        }
    }

    private ResourceBundle bundle;
    private Stage stage;
    private final Deque<Scene> history = new ArrayDeque<>();

    public static SceneNavigator getInstance() {
        return INSTANCE;
    }

    public void setResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public Panel load(String fxml) throws IOException {
        FXMLLoader loader = new FXMLLoader(SceneNavigator.class.getResource(fxml), bundle);
        loader.setControllerFactory(SmartTab::newController);
        Parent root = loader.load();
        return new Panel(root, loader.getController());
    }

    public Panel load(Class<?> controllerClass) throws IOException {
        try {
            return load((String) controllerClass.getField("FXML_LAYOUT").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IOException("no FXML_LAYOUT in " + controllerClass.getName(), e);
        }
    }

    public Panel showFirst(Class<?> controllerClass, Stage stage) throws IOException {
        this.stage = stage;
        Panel panel = load(controllerClass);
        stage.setScene(new Scene(panel.root));
        stage.sizeToScene();
        stage.show();
        return panel;
    }

    public Panel show(Class<?> controllerClass) throws IOException {
        Panel panel = load(controllerClass);
        history.push(stage.getScene());
        stage.setScene(new Scene(panel.root, stage.getScene().getWidth(), stage.getScene().getHeight()));
        return panel;
    }

    public void back() {
        if (!history.isEmpty()) stage.setScene(history.pop());
    }

    public Window getCurrentWindow() {
        return stage;
    }

    public void quit() {
        Platform.exit();
    }
}
