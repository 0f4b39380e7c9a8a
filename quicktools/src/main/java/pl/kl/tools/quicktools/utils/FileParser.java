package pl.kl.tools.quicktools.utils;

import java.text.ParseException;

/**
 * Converts one line of a text file to an object and back.
 */
public interface FileParser<T> {

	T parseFromString(String line) throws ParseException;

	String parseToString(T object) throws ParseException;

}
