package pl.kl.tools.quicktools.gui.grid.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the converter registered for a class in a context.
 */
public class ConverterManager {

	private static final ConverterManager INSTANCE = new ConverterManager();

	private Map<Class<?>, Map<ConverterContext, IObjectConverter>> converters = new HashMap<>();

	public static ConverterManager getInstance() {
		return INSTANCE;
	}

	public void register(Class<?> type, ConverterContext context, IObjectConverter converter) {
		converters.computeIfAbsent(type, k -> new HashMap<>()).put(context, converter);
	}

	/**
	 * @return the converter registered for that class in that context, else null.
	 */
	public IObjectConverter getElement(Class<?> type, ConverterContext context) {
		Map<ConverterContext, IObjectConverter> map = converters.get(type);
		return map == null ? null : map.get(context);
	}

}
