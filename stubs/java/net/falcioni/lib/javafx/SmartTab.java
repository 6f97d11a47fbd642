/*
 * Stand-in for the maker's helper library (not available): a Tab built from a registered factory.
 * Factories are registered by group; addTabs builds, in order, every tab of a group whose factory
 * accepts, loading its FXML and filling the controller's @ParentTab field before injection.
 */
package net.falcioni.lib.javafx;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class SmartTab extends Tab {

    public interface Factory {
        String getGroup();
        String getFxml();
        boolean shouldAdd();
        SmartTab newTab();
    }

    private static final List<Factory> factories = new ArrayList<>();
    private static final ThreadLocal<SmartTab> building = new ThreadLocal<>();

    public static synchronized void registerFactories(Factory... list) {
        factories.addAll(List.of(list));
    }

    public static synchronized List<SmartTab> addTabs(String group, TabPane pane) throws IOException {
        List<SmartTab> added = new ArrayList<>();
        for (Factory f : factories) {
            if (!f.getGroup().equals(group) || !f.shouldAdd()) continue;
            SmartTab tab = f.newTab();
            building.set(tab);
            try {
                FXMLLoader loader = new FXMLLoader(SmartTab.class.getResource(f.getFxml()),
                        SceneNavigator.getInstance().getResourceBundle());
                loader.setControllerFactory(SmartTab::newController);
                tab.setContent(loader.<Parent>load());
                tab.controller = loader.getController();
            } finally {
                building.remove();
            }
            pane.getTabs().add(tab);
            added.add(tab);
        }
        return added;
    }

    static Object newController(Class<?> type) {
        try {
            Object c = type.getDeclaredConstructor().newInstance();
            for (Class<?> k = type; k != null; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (field.isAnnotationPresent(ParentTab.class)) {
                        field.setAccessible(true);
                        field.set(c, building.get());
                    }
                }
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object controller;

    public Object getController() {
        return controller;
    }
}
