// Stand-in for the host framework's mail sender: each mail is appended to logs/mails.txt under
// the server home instead of going to a mail server.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public class SendEmail
{
    /** A null recipient list goes to the server's default mail address. */
    public void sendMail(String message, String toAddress, String fromAddress, String ccAddress, String subject, String attachment, String contentType, String bccAddress) throws IOException
    {
        File file = new File(PureUtils.homeDir + "logs", "mails.txt");
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, true))
        {
            out.write("Date: " + new Date() + "\nTo: " + (toAddress == null ? "(default)" : toAddress) + "\nSubject: " + subject + "\n\n" + message + "\n\n");
        }
    }
}
