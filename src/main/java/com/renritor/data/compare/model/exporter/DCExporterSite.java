/*
 * Context given to an exporter's init: the comparison settings, the input and relation being
 * exported, and the writer that receives the output.
 */
package com.renritor.data.compare.model.exporter;

import com.renritor.data.compare.model.DCChangeRelation;
import com.renritor.data.compare.model.DCInput;
import com.renritor.data.compare.model.DCSettings;

import java.io.Writer;

public interface DCExporterSite {
    DCSettings getSettings();

    DCInput getInput();

    Writer getWriter();

    DCChangeRelation getRelation();

}
