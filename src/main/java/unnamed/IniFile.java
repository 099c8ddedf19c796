package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashMap;

/**
 * Reads an INI file: [SECTION] headers and name=value lines, names and values trimmed; blank
 * lines and lines starting with ; or # are skipped.
 */
public class IniFile {

	/**
	 * Linked maps keep file order, which getVariables returns.
	 */
	private LinkedHashMap<String,LinkedHashMap<String,String>> sections = new LinkedHashMap<String,LinkedHashMap<String,String>>();

	public IniFile(String fileName){
		LinkedHashMap<String,String> section = null;
		String line;
		// If the file cannot be read, the error is printed and no sections are loaded, so every
		// lookup returns null.
		try(BufferedReader in = new BufferedReader(new FileReader(fileName))){
			while((line = in.readLine()) != null){
				line = line.trim();
				if(line.equals("") || line.startsWith(";") || line.startsWith("#"))
					continue;
				if(line.startsWith("[") && line.endsWith("]")){
					section = new LinkedHashMap<String,String>();
					// A repeated header replaces the earlier section; lookups are case-sensitive.
					sections.put(line.substring(1,line.length()-1).trim(),section);
				}else if(section != null && line.indexOf('=') > 0){
					// The line is split at the first '=', so "Url=a=b" gives name Url and value
					// "a=b"; a repeated name keeps the last value.
					int pos = line.indexOf('=');
					section.put(line.substring(0,pos).trim(),line.substring(pos+1).trim());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The section's names in file order; null when the section or the file is absent.
	 */
	public String[] getVariables(String section){
		LinkedHashMap<String,String> values = sections.get(section);
		if(values == null)
			return null;
		return values.keySet().toArray(new String[0]);
	}

	public String getValue(String section,String name){
		LinkedHashMap<String,String> values = sections.get(section);
		if(values == null)
			return null;
		return values.get(name);
	}
}
