package com.dorrerio.scheduler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** smtp.mail.example is mapped to 127.0.0.1 by the hosts file that Surefire hands the JVM; the server takes any login. */
public class MailTest {
    private final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Before
    public void start() {
        smtp.start();
    }

    @After
    public void stop() {
        smtp.stop();
    }

    @Test
    public void sendEmailWithAttachmentsSendsHtmlAndAttachment() throws Exception {
        File attachment = new File(Log.getLogFilePath(), "report.csv");
        Files.write(attachment.toPath(), "day,sales;mon,12".getBytes());
        DBSchedulerStat stat = new DBSchedulerStat();
        assertTrue(stat.sendEmailWithAttachments("ops@mail.example", "Daily report", "<h1>Sales</h1>", attachment.getPath()));
        // A malformed address makes the call return false, and nothing reaches the server, as the
        // count of one below shows.
        assertFalse(stat.sendEmailWithAttachments("not an address@", "Daily report", "<h1>Sales</h1>", attachment.getPath()));

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("ops@mail.example", received[0].getAllRecipients()[0].toString());
        assertEquals("Daily report", received[0].getSubject());
        // The message is multipart: part 0 is the HTML body, and part 1 is the file, named by its
        // base name only.
        Multipart parts = (Multipart) received[0].getContent();
        assertEquals(2, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<h1>Sales</h1>", parts.getBodyPart(0).getContent());
        assertEquals("report.csv", parts.getBodyPart(1).getFileName());
        // Compares the attachment's text with the bytes written to the file.
        assertEquals("day,sales;mon,12", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }
}
