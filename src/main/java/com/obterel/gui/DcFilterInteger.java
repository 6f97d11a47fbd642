package com.obterel.gui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/** TextFormatter filter that lets only digits into a field. */
final class DcFilterInteger implements UnaryOperator<TextFormatter.Change> {
    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        return change.getControlNewText().matches("\\d{0,9}") ? change : null;
    }
}
