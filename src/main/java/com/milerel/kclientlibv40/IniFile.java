package com.milerel.kclientlibv40;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/*
  IniFile.java

  Reads a Windows style INI file: [Section] lines, then Key=Value lines. Names are not case sensitive.
*/
public class IniFile
{
    private final HashMap<String, String> values = new HashMap<String, String>();

    public boolean load(String fileName)
    {
        values.clear();
        String section = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (line.indexOf('=') > 0 && !line.startsWith(";")) {
                    int eq = line.indexOf('=');
                    values.put(key(section, line.substring(0, eq).trim()), line.substring(eq + 1).trim());
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String readValue(String section, String name, String defaultValue)
    {
        String value = values.get(key(section, name));
        return value != null ? value : defaultValue;
    }

    private static String key(String section, String name)
    {
        return (section + "\u0001" + name).toUpperCase(Locale.ROOT);
    }
}
