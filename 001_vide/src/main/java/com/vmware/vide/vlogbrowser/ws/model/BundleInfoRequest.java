/*
 * JAXB root element listing the log types a bundle info request asks about; the array starts empty
 * and grows by one copy per appended type.
 */
package com.vmware.vide.vlogbrowser.ws.model;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BundleInfoRequest
{
    protected String[] logs = new String[0];


    /**
     * Gets the types of logs for which info should be retrieved.
     *
     * @return The log type(s).
     */
    @XmlElement
    public String[] getLogs()
    {
        return logs;
    }


    public void setLogs(String[] value)
    {
        logs = value;
    }


    public void addLogType(String logType)
    {
        if(null != logs)
        {
            // Copying to length plus one puts the new type last, so two entries become three.
            logs = Arrays.copyOf(logs, logs.length + 1);
            logs[logs.length - 1] = logType;
        }
        else
        {
            // Reached when setLogs(null) left no array.
            logs = new String[1];
            logs[0] = logType;
        }
    }
}
