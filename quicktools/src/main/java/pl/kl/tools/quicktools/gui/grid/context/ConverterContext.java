package pl.kl.tools.quicktools.gui.grid.context;

/**
 * Names the place a value is shown in, so one class can have a converter for each place.
 */
public class ConverterContext {

}
