package app.listener;

/**
 * Base requirement for listening a Remote Procedure Call (RPC).
 *
 */
public interface SimpleRequestListener extends RequestListener
{

}
