package com.obterel.gui;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/** TextFormatter filter for the owner name: printable ASCII, at most maxLength characters. */
final class DcFilterOwnerName implements UnaryOperator<TextFormatter.Change> {
    private final int maxLength;

    DcFilterOwnerName(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        String text = change.getControlNewText();
        return text.length() <= maxLength && text.matches("[\\x20-\\x7E]*") ? change : null;
    }
}
