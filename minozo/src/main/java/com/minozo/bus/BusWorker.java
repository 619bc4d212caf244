package com.minozo.bus;

import com.minozo.util.log.Log;

/**
 * Default worker. It prints received text to the console and reports rejections to both stderr and
 * the log.
 */
public class BusWorker implements IBusWorker
{
    /*
     * Authentication access and credentials
     */
    protected String busAccount = null;
    /**
     * Account and credential stay null unless a subclass or caller assigns them.
     */
    protected String busCredential = null;

    /**
     * Construct a bus worker
     */
    public BusWorker()
    {
        // Nothing required
    } // end cnsltor

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.IBusWorker#getAccount()
     */
    public String getAccount()
    {
        return busAccount;
    } // end getAccount

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.IBusWorker#getCredential()
     */
    public String getCredential()
    {
        return busCredential;
    } // end getCredential

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.IBusWorker#reject(com.minozo.bus.BusMessage, int)
     */
    public void reject(BusMessage message, int error)
    {
        // The console line carries only the reject reason, and the log entry adds the message
        // dump.
        StringBuffer buffer = new StringBuffer("BusWorker: Message rejected - ");
        buffer.append(RejectCode.getMessage(error));
        System.err.println(buffer.toString());

        // The dump is appended after printing, so stderr gets one short line while the log gets
        // everything.
        buffer.append("\r\n");
        buffer.append(message.dump());
        Log.error(buffer.toString());
    } // end reject

    /*
     * (non-Javadoc)
     * 
     * @see com.minozo.bus.IBusWorker#receive(com.minozo.bus.BusMessage)
     */
    public void receive(BusMessage message)
    {
        // Simple console output of the message text
        System.out.println(message.getString());
    } // end receive

} // end class BusWorker
