/*
 * Reads one value by string key as an E2eParamReading.
 */
package app.e2e.commands;

import ge.devtool.app.e2e.engine.E2eParamReading;

public interface ResultReader {
    E2eParamReading read(String key);
}
