/*
 * Stand-in for an outside service: the host's mail sending. No mail leaves the machine; each mail
 * is recorded (to, subject, body) and can be read with sent().
 */
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

public final class MailServiceHelper {
    private static final List<Mail> SENT = new ArrayList<>();

    /** One mail as it was handed over. */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private MailServiceHelper() {
    }

    public static void send(String to, String subject, String body) {
        SENT.add(new Mail(to, subject, body));
    }

    /** The mails sent in this session, oldest first. */
    public static List<Mail> sent() {
        return SENT;
    }

    public static void clear() {
        SENT.clear();
    }
}
