/*
 * Gathers mail fields in a builder whose setters each store one value and return the same builder.
 * Calls can be chained in any order, and a later call to a setter overwrites the earlier value.
 */
package com.jaltatec.library.utils;

public class MailUtil {
    public static class Builder {
        /**
         * These are the two MIME types that setTypePlain and setTypeMultipart store. setType
         * accepts any string.
         */
        public static final String TYPE_PLAIN = "plain/text";
        public static final String TYPE_MULTIPART = "multipart/*";
        
        private String[] receivers;
        private String subject;
        private String content;
        private String type;
        private String[] attachments;
        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }
        
        /**
         * The varargs array is stored as the field, so each call replaces the earlier receivers
         * instead of adding to them. setAttachment works the same way.
         */
        public Builder setReceivers(String... receivers) {
            this.receivers = receivers;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }
        
        public Builder setTypePlain() {
            this.type = TYPE_PLAIN;
            return this;
        }
        
        public Builder setTypeMultipart() {
            this.type = TYPE_MULTIPART;
            return this;
        }
        
        public Builder setAttachment(String... attachments) {
            this.attachments = attachments;
            return this;
        }
        
        /**
         * Send.
         */
        public void send() {
        }
    }
}
