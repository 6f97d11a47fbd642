/*
 * Stand-in for the maker's helper library (not available): marks the controller field that
 * SmartTab fills with the tab the controller's view is loaded into.
 */
package net.falcioni.lib.javafx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParentTab {
}
