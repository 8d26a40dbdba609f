/*
 * Constants for the JSON protocol: command codes carried in the pdu field and the field names used
 * in requests and replies.
 */
package elvilin.common.directfile;

public interface Protocol
{
	public interface Cmd
	{
		int ERROR 					= 0;
		int LIST   					= 10;
		int EXIST 					= 20;
		int DOWNLOAD   				= 40;
		int RENAME_SETTIME_REGISTER = 50;
		int TRANSFER_TO_TEMP		= 60;
		int FREESPACE				= 70;
	}

	public interface Field
	{
		String PDU				= "pdu";

		String ERROR			= "error";
		
		String FILES   			= "files";
		String TRANSFER_ADDRESS = "ip";
		String TRANSFER_PORT    = "port";
		String RESULT			= "result";
		
		String NAME				= "name";
		/**
		 * NAME and FILE_NAME share the key "name", so both read and write the same JSON entry.
		 */
		String FILE_NAME		= "name";
		String FILE_TIME_MS	    = "time";
		String FILE_SIZE		= "size";
		String BUCKET			= "bucket";
	}

	
}
