/*
 * Downloads the audio attachment of one IMAP message and decodes it from base64 into a temporary
 * file. parseAndSave fetches the body structure, picks the attachment part, opens the output file
 * and asks the connection to fetch that part with this object as callback. The connection then
 * feeds the encoded text to onDataReceived and finishes with onFetchingEnd or onFetchingDiscard. A
 * message with no usable attachment is flagged deleted on the server and reported through
 * getIsValid.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.visualvoicemail.engine.MemoryManager;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MessageBodyParser implements ImapConnection.IFetchCallback{
	
	private static final String TAG = "MessageBodyParser";
	
	private String mExt;
	private MimeMessageParser.MessageType mType;
	
	/**
	 * Holds the 1-based body part number and the attachment name found in the body structure.
	 */
	static class FindAttachmentRes {
		public FindAttachmentRes(int partNumber, String nameOfTheFile){
			partNum = partNumber;
			fileName = nameOfTheFile;
		}
		
		public int partNum;
		public String fileName;
	}
	
	private static final int DECODE_BUF_SIZE = 4096;
	private long muid;
	private Context mContext;
	private ArrayList<Byte> mData = new ArrayList<Byte>();
	private FileOutputStream mOutputStream;
	/**
	 * Collects base64 characters with line breaks removed. Its size of 4096 is a multiple of 4, so
	 * a full buffer without padding decodes on its own into 3072 bytes.
	 */
	private byte[] mDecodeBuf;
	private int mDecodePos;
	private boolean mIsValid;
	private ImapConnection mConn;
	private String mAudioFilePath = null;
	
	public MessageBodyParser(ImapConnection conn, long uid, Context context, MimeMessageParser.MessageType messageType){
		mConn = conn;
		muid = uid;
		mContext = context;
		mDecodeBuf = new byte[DECODE_BUF_SIZE];
		mDecodePos = 0;
		mIsValid = true;
		mType = messageType;
	}

	public void parseAndSave()
			throws MemoryManager.FileSystemWriteException, IOException, ImapConnection.ImapException{
		FindAttachmentRes attachmentId = getAttachmentId();
		if (attachmentId != null){
			//Extract file extension
			int dotInd = attachmentId.fileName.lastIndexOf('.');
			// Takes the text after the last dot, so "msg.wav" gives "wav" and a name ending in a
			// dot gives an empty extension; a name without a dot falls back to "amr".
			if (dotInd >= 0 && attachmentId.fileName.length() > dotInd)
				mExt = attachmentId.fileName.substring(dotInd + 1);
			else
				mExt = "amr";
			
			if (VvmSettings.DEBUG){
				Log.d(TAG, "file extension = "+mExt);
			}
			// The file must be open before fetching, since data callbacks write straight into it.
			prepareStreams();
			fetchAttachment(attachmentId.partNum);
		}
		else
			processInvalidMessage();
	
	}

	private void processInvalidMessage() {
		Log.e(TAG,"Message "+muid+" is invalid");
		mIsValid = false;
		markForDeletion();		
	}
	
	private void markForDeletion(){
		try {
			// Failures are swallowed so an invalid message still ends parseAndSave normally.
			mConn.addFlags(muid, "\\Deleted");
		}
		catch (Exception e) {}
	}

	private void fetchAttachment(int partNum)
			throws MemoryManager.FileSystemWriteException, IOException, ImapConnection.ImapException {
		mConn.fetchBodyPart(muid, String.valueOf(partNum), this);
	}

	private void prepareStreams()
			throws MemoryManager.FileSystemWriteException {
		
		String dir;
		if (mType == MimeMessageParser.MessageType.VOICEMAIL)
			dir = "mails";
		else
			dir = "greetings";
		// The same temp.amr name is used for every fetch, so a leftover file from an earlier fetch
		// is deleted first.
		File file = new File(mContext.getDir(dir, Context.MODE_PRIVATE), "temp.amr");
		mAudioFilePath = file.getAbsolutePath();
		if (file.exists()){
			file.delete();
		}
		try {
			mOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Couldn't not create File");
			throw new MemoryManager.FileSystemWriteException("Couldn't not create File");
		}
	}

	private Uri getAudioFileUri() {
		if (mType == MimeMessageParser.MessageType.VOICEMAIL)
			return ContentUris.withAppendedId(VvmProvider.VoiceMails.CONTENT_URI, muid);
		else if (mType == MimeMessageParser.MessageType.GREETING)
			return ContentUris.withAppendedId(VvmProvider.Greetings.CONTENT_URI, muid);
		else
			return null;
	}

	private void closeStreams() {
		try{mOutputStream.close();}catch(Exception e) {}
	}

	private FindAttachmentRes getAttachmentId()
			throws IOException, ImapConnection.ImapException {
		Response.ImapList bodyStruct = mConn.fetchBodyStructure(muid);
		return findAttachmentPartNumber(bodyStruct);
	}

	private static FindAttachmentRes findAttachmentPartNumber(Response.ImapList bodyStruct){
		FindAttachmentRes res = null;
		// A multipart structure starts with nested lists, one per body part, followed by non-list
		// fields.
		if(!bodyStruct.get(0).isList()) {//not a multipart
			Log.i(TAG,"not a multipart message");
		} else {
			int curPart = 0;			
			// Scans only the leading list elements. A part needs at least 7 fields: field 0 is the
			// type, field 2 the parameter list of name/value pairs and field 5 the transfer
			// encoding.
			while (curPart < bodyStruct.size()
					&& bodyStruct.get(curPart).isList()) {
				Response.ImapList bodyPart = (Response.ImapList) bodyStruct
						.get(curPart);
				if (bodyPart.size() >= 7) {
					String fileName = null;
					
					if (bodyPart.get(2).isList()){
						Response.ImapList bodyParams = (Response.ImapList) bodyPart.get(2);
						for (int i = 0;i < bodyParams.size();i += 2){
							if (bodyParams.get(i).toString().equalsIgnoreCase("NAME") && i + 1 < bodyParams.size()){
								fileName = bodyParams.get(i + 1).toString();
								break;
							}
						}
					}

					if (bodyPart.get(5).toString().equalsIgnoreCase("base64")) {
						if (fileName == null){
							// A base64 part without a NAME parameter is taken only if its type is
							// AUDIO, and is then named "file.amr"; otherwise the scan moves on.
							if (bodyPart.get(0).toString().equalsIgnoreCase("AUDIO"))
								fileName = "file.amr";
							else{
								curPart++;
								continue;
							}
						}
						
						if (VvmSettings.DEBUG){
							Log.d(TAG,"attachment body part found = "+(curPart+1));
						}
						// Part numbers are 1-based: for a text part followed by a base64 part
						// named msg.amr, curPart is 1 and part "2" is fetched.
						res = new FindAttachmentRes(curPart + 1, fileName);
						break;
					} else
						Log.i(TAG,"encoding is not base64");
				} else
					Log.e(TAG,"incorrect body part structure");
				curPart++;
			}
			// After a break, curPart still points at the chosen list element, so this logs only
			// when the scan ran past the parts.
			if(curPart >= bodyStruct.size() || !bodyStruct.get(curPart).isList())
				Log.i(TAG,"no attachment body part found");
		}
		return res;
	}

	@Override
	public void onFetchingStart() {
		mData.clear();
	}

	@Override
	public void onFetchingEnd()
			throws MemoryManager.FileSystemWriteException, IOException {
		if (VvmSettings.DEBUG){
			Log.d(TAG,"onFetchingEnd():: called");
		}
		
		// Flushes the last partial chunk; Base64.decode rejects it unless its length is a multiple
		// of 4.
		if (mDecodePos > 0)
			decodeAndWrite();
		
		closeStreams();
	}

	@Override
	public void onFetchingDiscard() {
		if (VvmSettings.DEBUG){
			Log.d(TAG,"onFetchingdDiscard() called");
		}
		closeStreams();
		try {
			deleteObsoleteFile(mAudioFilePath);
		} catch (FileNotFoundException e) {
			Log.e(TAG,"onFetchingDiscard(): file not found");
		}
	}

	@Override
	public void onDataReceived(byte[] data)
			throws MemoryManager.FileSystemWriteException, IOException {
		if (VvmSettings.DEBUG){
			Log.v(TAG,"onDataReceived():: called");
		}

		for (int i = 0; i < data.length;i++){
			if (data [i] == '\r' || data[i] == '\n')//new line is ignored
				continue;
			
			mDecodeBuf [mDecodePos++] = data [i];
			if (mDecodePos == DECODE_BUF_SIZE){
				decodeAndWrite();
				// Resetting after the flush lets the next character start a new
				// 4-character-aligned chunk.
				mDecodePos = 0;
			}
		}
	}

	private void decodeAndWrite()
			throws MemoryManager.FileSystemWriteException, IOException{
		// A full buffer is decoded in place, while a partial one is first copied to an exact-size
		// array, because decode treats the whole array as input.
		byte[] decodedBytes = null;
		if (mDecodePos == DECODE_BUF_SIZE)
			decodedBytes = Base64.decode(mDecodeBuf);
		else if (mDecodePos > 0 && mDecodePos < DECODE_BUF_SIZE){
			byte[] tmp = new byte [mDecodePos];
			System.arraycopy(mDecodeBuf, 0, tmp, 0, mDecodePos);
			decodedBytes = Base64.decode(tmp);
		}
		
		if(decodedBytes != null)
			writeToStream(decodedBytes);
		else
			Log.e(TAG, "Couldn't decode bytes!");
	}
	
	private void writeToStream(byte[] decodedBytes)
			throws MemoryManager.FileSystemWriteException, IOException{
		try {
			mOutputStream.write(decodedBytes, 0, decodedBytes.length);
		} catch(IOException e) {
			//check whether problem is in file system or in network
			try{
				// An IOException from getFD itself is rethrown unchanged; when a descriptor is
				// present, the write failure is reported as a file system error.
				FileDescriptor fd = mOutputStream.getFD();
				if(fd != null)
					throw new MemoryManager.FileSystemWriteException(e.getMessage() + ", impossible to write to file system");
			}catch (IOException ioe){
				throw ioe;
			}
		}
	}

	private boolean deleteObsoleteFile(String filePath)
			throws FileNotFoundException {
		File file=new File(filePath);
		try{
			// A missing file throws FileNotFoundException, which the catch below absorbs, so this
			// method returns true on every path.
			if(file.exists()){
				if(!file.delete()){
					Log.e(TAG,"failed to delete voicemail file");
				}
			}else{
		 		throw new FileNotFoundException();
		 	}
		}catch(IOException e) {}
		if(VvmSettings.DEBUG){
			Log.d(TAG,"deleteObsoleteFile():: File deleted");
		}
		return true;
	}
	
	private boolean deleteObsoleteFile(Uri uri)
			throws FileNotFoundException {
		
		if(VvmSettings.DEBUG){
			Log.d(TAG,"Delete obsolete file: "+uri.toString());
		}
		
		long id = ContentUris.parseId(uri);
		String[] projection = {"_uid"};
		Cursor cursor = mContext.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, projection, "_uid" + "=" + id, null, null);
	   	if (cursor != null){
	   		if (cursor.getCount() == 0)
	   			cursor.close();
	   		else{
	   			cursor.close();
	   			return false;
	   		}
	   	}
		Context context = mContext;
	 	String path = (context.getDir("mails", Context.MODE_PRIVATE)).getAbsolutePath();
	 	File file=new File(path,"voice"+id+".arm");
	 	try{
		 	if(file.exists()){
		 		if(!file.delete()){
		 			Log.e(TAG,"failed to delete voicemail file");
		 		}
		 	}else{
		 		throw new FileNotFoundException();
		 	}
	 	}catch(IOException e) {}
	 	if(VvmSettings.DEBUG){
			Log.d(TAG,"File deleted");
		}
	 	return true;
	}

	public String getExt() {
		return mExt;
	}

	public boolean getIsValid() {
		return mIsValid;
	}

	/**
	 * Null until prepareStreams has run.
	 */
	public String getAudioFilePath() {
		return mAudioFilePath;
	}

}
