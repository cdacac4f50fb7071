package com.drabenix.util.log;

import com.drabenix.error.TLException;

/**
 * Receives the messages the lexer and parser address to the user. The message family is a log
 * priority: 1 fatal, 2 error, 4 warning, 8 info, 16 debug. An implementation may throw the
 * message to stop processing.
 */
public interface MessageLog
{
    /**
     * A log that discards every message.
     */
    MessageLog DUMMY_LOG = new MessageLog()
    {
        // Discards without throwing, so processing always goes on past every message.
        public void log(int messageFamily, TLException message)
        {
        }
    };

    void log(int messageFamily, TLException message) throws TLException;
}
