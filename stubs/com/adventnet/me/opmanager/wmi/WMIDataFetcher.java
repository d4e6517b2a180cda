// Stand-in for the native WMI data fetcher that queries a Windows host: each host is a folder
// named like it under setting opm.wmi.hosts (default <opm.home>/wmihosts) holding one CSV file a
// WMI class (<Class>.csv, a header line of property names, then one line an instance; an empty
// cell is a property without a value, null). The WQL's properties come back in WMI's order
// (names sorted ignoring case); its WHERE terms Prop='v' (or Prop=v) joined by AND/OR select the
// rows, compared ignoring case.
package com.adventnet.me.opmanager.wmi;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

public class WMIDataFetcher implements WMIDataFetcherInterface
{
    private static final Pattern WQL = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+))?");
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(\\S+))");

    public DefaultTableModel getWMIDataAsTableModel(Properties props) throws WMIDataException
    {
        File host = new File(System.getProperty("opm.wmi.hosts", PureUtils.homeDir + "wmihosts"), props.getProperty("HOST"));
        if (!host.isDirectory())
        {
            throw new WMIDataException("The RPC server is unavailable: " + props.getProperty("HOST"));
        }
        Matcher q = WQL.matcher(props.getProperty("QUERY").trim());
        if (!q.matches())
        {
            throw new WMIDataException("Invalid query");
        }
        List<String> lines;
        try
        {
            lines = Files.readAllLines(new File(host, q.group(2) + ".csv").toPath(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new WMIDataException("Invalid class " + q.group(2));
        }
        List<String> header = fields(lines.get(0));
        TreeMap<String, Integer> columns = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        for (String name : q.group(1).split(","))
        {
            int at = indexOf(header, name.trim());
            if (at < 0)
            {
                throw new WMIDataException("Invalid query: no property " + name.trim() + " in " + q.group(2));
            }
            columns.put(header.get(at), at);
        }
        DefaultTableModel model = new DefaultTableModel(new Vector<Object>(columns.keySet()), 0);
        for (String line : lines.subList(1, lines.size()))
        {
            List<String> cells = fields(line);
            if (line.trim().isEmpty() || !matches(q.group(3), header, cells))
            {
                continue;
            }
            Vector<Object> row = new Vector<Object>();
            for (int at : columns.values())
            {
                row.add(at < cells.size() && !cells.get(at).isEmpty() ? cells.get(at) : null);
            }
            model.addRow(row);
        }
        return model;
    }

    private static int indexOf(List<String> header, String name)
    {
        for (int i = 0; i < header.size(); i++)
        {
            if (header.get(i).equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(String where, List<String> header, List<String> cells) throws WMIDataException
    {
        if (where == null)
        {
            return true;
        }
        for (String any : where.trim().split("(?i)\\s+OR\\s+"))
        {
            boolean all = true;
            for (String term : any.split("(?i)\\s+AND\\s+"))
            {
                Matcher m = TERM.matcher(term.trim());
                int at = m.matches() ? indexOf(header, m.group(1)) : -1;
                if (at < 0)
                {
                    throw new WMIDataException("Invalid query: " + term);
                }
                String value = m.group(2) != null ? m.group(2) : m.group(3);
                all = all && at < cells.size() && value.equalsIgnoreCase(cells.get(at));
            }
            if (all)
            {
                return true;
            }
        }
        return false;
    }

    /** The comma-separated fields of a CSV line; a quoted field may hold commas, "" is a quote. */
    private static List<String> fields(String line)
    {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
            {
                cur.append(c);
                i++;
            }
            else if (c == '"')
            {
                quoted = !quoted;
            }
            else if (c == ',' && !quoted)
            {
                out.add(cur.toString());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }
}
