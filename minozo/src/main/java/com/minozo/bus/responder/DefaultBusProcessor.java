package com.minozo.bus.responder;

import com.minozo.bus.BusMessage;
import com.minozo.bus.BusMessageException;
import com.minozo.util.log.Log;

/**
 * this is an example of the simplest form of the BusProcess
 * all this process does is respond to any message it receives
 * with the current system time
 */
public class DefaultBusProcessor extends BusProcessor
{
  /**
   * initialize the DefaultBusProcessor; nothing beyond the base initialization
   */
  @Override
  public void initialize()
  {
    super.initialize();
  }

  /**
   * Return a response message to the sender of the given message
   * @param message the BusMessage sent to this BusProcessor
   * @return the message contains the time that this DefaultBusProcessor received this message
   */
  @Override
  public BusMessage process(BusMessage message)
  {
    BusMessage response = null;

    try
    {
      // If createResponse() throws, the warning names "unknown topic" and null is returned, so no
      // reply is sent.
      response = message.createResponse();

      // If set() throws, the response is still returned without DATA.
      response.set("DATA", "<Response>" +
          "<Received>" + System.currentTimeMillis() + "</Received>" +
          "</Response>");
    }
    catch (BusMessageException bme)
    {
      Log.warn("Could not write a reply to " + (response != null ? response.getTopic() : "unknown topic") +
          " reason: " + bme.getMessage());
    }

    return response;
  }

  /**
   * Logs a processing summary before shutting down the thread
   */
  @Override
  public void terminate()
  {
    Log.debug(this.getClass().getName() + " terminating after " +
        "processing " + messageCount + " messages");

    if (messageCount > 0)
    {
      Log.debug("Average processing time " + super.getAverageProcessTime() +
          " milliseconds");
    }
    // The base terminate raises the summary alert and leaves the work queue.
    super.terminate();
  }
}
