/*
 * Talks to a receipt printer through the StarIO port API. It reports printer and cash-drawer
 * status, keeps the chosen printer's details in a properties file in app storage, and prints
 * receipts or kicks the cash drawer. Printing runs from printReceipt through buildPrintData, which
 * turns a transaction and client product data into text lines, and buildReceiptCopy, which wraps
 * each line in command bytes chosen by its position in the list. printBitmapImage adds raster
 * image data, and the whole byte list goes to sendCommand in one write. The static signatureImage
 * is shared state: buildPrintData sets it, buildReceiptCopy reads it and printReceipt clears it,
 * so a signature prints only when buildPrintData runs first.
 */
package com.garbevia.bestring.utilities.starprinter;

import android.content.Context;
import android.graphics.Bitmap;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.Logger;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class StarPrinterUtilities {
	/**
	 * Decoded signature for the current receipt. buildPrintData writes it for a signed credit
	 * merchant copy, buildReceiptCopy reads it, and printReceipt resets it to null after sending.
	 */
	private static Bitmap signatureImage = null;
	/**
	 * Values for buildPrintData's receiptNumber; they also pick the footer label.
	 */
	public static int MERCHANT_COPY = 1;
	public static int CUSTOMER_COPY = 2;
	public static String PRINT_TASK = "PRINT";
	public static String OPEN_CASH_DRAWER_TASK = "OPEN CASH DRAWER";
	
	/**
	 * Opens the port with a 10000 ms timeout, waits, reads one status and turns it into text. A
	 * StarIOPortException from opening or reading replaces the text with the failure message. The
	 * drawer state comes from the compulsion switch read against sensorActiveHigh: a false switch
	 * means open when active high and closed when active low, and a true switch means the reverse.
	 * Example: online, switch true and sensorActiveHigh true give "Printer:Online; Cash Drawer:
	 * Closed".
	 */
	public static String CheckStatus(Context context, String portName, String portSettings, boolean sensorActiveHigh) {
		StarIOPort port = null;
		String message = "Printer:Offline";
		try {
			port = StarIOPort.getPort(portName, portSettings, 10000, context);
			// Give the port time to be created before the status is retrieved
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Unable to sleep for 500 milliseconds.
			}
			// Retrieve the printer status
			StarPrinterStatus status = port.retreiveStatus();
			// Paper and cover states are appended only while offline; the online text reports only
			// the drawer.
			if (true == status.offline) {
				if (true == status.receiptPaperEmpty) {
					message += "; Paper: Empty";
				}
				if (true == status.coverOpen) {
					message += "; Cover:Open";
				}
				if (false == status.compulsionSwitch) {
					if (true == sensorActiveHigh) {
						message += "; Cash Drawer: Open";
					} else {
						message += "; Cash Drawer: Closed";
					}
				} else {
					if (true == sensorActiveHigh) {
						message += "; Cash Drawer: Closed";
					} else {
						message += "; Cash Drawer: Open";
					}
				}
				
			} else {
				// check the compulsion switch to determine if the cash drawer
				// is open or closed
				// the signal for open or closed is determined by the input
				// parameter "sensorActiveHigh"
				message = "Printer:Online";
				if (false == status.compulsionSwitch) {
					if (true == sensorActiveHigh) {
						message += "; Cash Drawer: Open";
					} else {
						message += "; Cash Drawer: Closed";
					}
				} else {
					if (true == sensorActiveHigh) {
						message += "; Cash Drawer: Closed";
					} else {
						message += "; Cash Drawer: Open";
					}
				}
			}
		} catch (StarIOPortException e) {
			message = "Failed to connect to printer";
		} finally {
			if (port != null) {
				try {
					// Releasing in finally frees the port whether or not the status was read. A
					// failure to release is ignored, so it cannot replace the message.
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
				}
			}
		}
		return message;
	}
	
	/**
	 * Reads the printer saved by savePrinterInfo from starprinter.properties in the app's private
	 * files directory. Returns null when the file does not exist or when any exception is raised
	 * while reading it, which is logged. A key missing from the file becomes a null field.
	 */
	public static ReceiptPrinter getPrinterInfo(Context context) {
		ReceiptPrinter printer = null;
		try {
			File registeredPrinterFile = context.getFileStreamPath("starprinter.properties");
			if (registeredPrinterFile.exists() == true) {
				FileInputStream instr = new FileInputStream(registeredPrinterFile);
				Properties regPrinterProps = new Properties();
				regPrinterProps.load(instr);
				instr.close();
				printer = new ReceiptPrinter();
				printer.setIpAddress(regPrinterProps.getProperty("ipaddress"));
				printer.setPrinterMacAddress(regPrinterProps.getProperty("macaddress"));
				printer.setPrinterModel(regPrinterProps.getProperty("model"));
				printer.setPrinterStatus(regPrinterProps.getProperty("status"));
			}
		} catch (Exception e) {
			Logger.error(e);
		} 
		return printer;
	}
	
	/**
	 * Overwrites starprinter.properties with the printer's four fields, under the keys
	 * getPrinterInfo reads. Properties rejects null values with a NullPointerException, so a null
	 * field stops the write before the file is opened; that and any I/O error are only logged. The
	 * argument is returned unchanged in every case, so the result does not show whether it was
	 * saved.
	 */
	public static ReceiptPrinter savePrinterInfo(Context context, ReceiptPrinter printer) {
		try {
			File registeredPrinterFile = context.getFileStreamPath("starprinter.properties");
			Properties regPrinterProps = new Properties();
			regPrinterProps.setProperty("ipaddress", printer.getIpAddress());
			regPrinterProps.setProperty("macaddress", printer.getPrinterMacAddress());
			regPrinterProps.setProperty("model", printer.getPrinterModel());
			regPrinterProps.setProperty("status", printer.getPrinterStatus());
			FileOutputStream oStr = new FileOutputStream(registeredPrinterFile);
			regPrinterProps.store(oStr, null);
			oStr.close();
		} catch (Exception e) {
			Logger.error(e);
		} 
		return printer;
	}

	/**
	 * Each copy's text is built once and printed merchantCopies and customerCopies times. A count of zero skips
	 * building that copy. Building the merchant copy first sets signatureImage, which
	 * buildReceiptCopy then reads.
	 */
	public static void printReceipt(BestRingTransaction brt, Context context, String portName, String portSettings, Bitmap image, int customerCopies, int merchantCopies, ClientProducts clientProducts) throws StarIOPortException {
		try {
			ArrayList<Byte> commandsList = new ArrayList<Byte>();
			ArrayList<String> merchCopy = new ArrayList<String>();
        ArrayList<String> custCopy = new ArrayList<String>();

        if (merchantCopies > 0) {

			merchCopy = buildPrintData(MERCHANT_COPY, brt, clientProducts);

        }
			if (customerCopies > 0) {
				custCopy = buildPrintData(CUSTOMER_COPY, brt, clientProducts);
            }
            // Example: one merchant and two customer copies give logo plus merchant text, then the
            // drawer kick, then logo plus customer text twice, all in one job.
            for (int i = 0; i < merchantCopies; i++) {
				commandsList = printBitmapImage(commandsList, image, true);
				// The signature is allowed only on a non-cash merchant copy, and buildReceiptCopy
				// also needs signatureImage to be set.
				commandsList = buildReceiptCopy(commandsList, merchCopy, true, !brt.isCash());
            }
			// BEL: kick the cash drawer
			commandsList.addAll(Arrays.asList(new Byte[]{ 0x07 }));

            for (int i = 0; i < customerCopies; i++) {
 				commandsList = printBitmapImage(commandsList, image, true);
 				commandsList = buildReceiptCopy(commandsList, custCopy, false, false);
            }

			// The whole job goes out in a single sendCommand call. Its exceptions reach the caller
			// carrying sendCommand's rewritten messages.
			sendCommand(context, portName, portSettings, commandsList);
		} catch (StarIOPortException e) {
			throw e;
        } finally {
			// The signature is cleared once sendCommand ends, even when it throws, so it is not
			// carried into the next transaction.
			signatureImage = null;
		}
	}

	/**
	 * Sends only the drawer kick byte through sendCommand, so the same port opening, status checks
	 * and error messages apply as for a receipt.
	 */
	public static void openCashDrawer(Context context, String portName, String portSettings) throws StarIOPortException {
			try {
			ArrayList<Byte> commandsList = new ArrayList<Byte>();
			// BEL: kick the cash drawer
			commandsList.addAll(Arrays.asList(new Byte[]{ 0x07 })); 
			sendCommand(context, portName, portSettings, commandsList);
			} catch (StarIOPortException e) {
				throw e;
			}
	}

	/**
	 * Left-pads with spaces to width len; a string already len long or longer is returned as is.
	 * The pad string holds 40 spaces, so len minus the string length must not exceed 40. Example:
	 * "$5.00" at width 10 gets five spaces in front.
	 */
	private static String rightJustify(int len, String mystring){
		
		String Spaces = "                                        ";
		int slen = mystring.length();
		if (slen < len){
			String filler = Spaces.substring(0,len-slen);
			return (filler + mystring);
		}
			else return mystring;
		}

	/**
	 * Formatting is chosen by each line's index, so it depends on buildPrintData's layout. The
	 * head has eight lines and each item adds one. The tail ends with two payment lines, the order
	 * ID, the MAC address and the footer. Counting from the end: size-8 is Total, size-6 Items
	 * Sold, size-5 the first payment line, size-3 the order ID and size-2 the MAC address.
	 */
	private static ArrayList<Byte> buildReceiptCopy(ArrayList<Byte> commandsList, ArrayList<String> lines, boolean merchantCopy, boolean isCredit){

		for (int i = 0; i < lines.size(); i++){
			String line = lines.get(i);
			// set tab stops
			commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b), new Byte((byte) 0x44), new Byte((byte) 0x18), new Byte((byte) 0x26), new Byte((byte) 0x00) }));
			// The first seven lines (store name through the first separator) and the last six
			// (Items Sold through the footer) are centered. The lines between, from the column
			// header through the totals, get the other alignment setting.
			if(i >= 0 && i <7 || i >= lines.size()-6 && i<lines.size() ) //center header + footer
				{
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b), new Byte((byte) 0x1D), new Byte((byte) 0x61), new Byte((byte) 0x01)}));
				}
			else
	        		{
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b), new Byte((byte) 0x1D), new Byte((byte) 0x61), new Byte((byte) 0x00)}));
			}
			// bold on / bold off
			if(i==7 || i == lines.size()-8)
				{
				// Bold goes on at the column header (index 7) and off at the first item line
				// (index 8), then on again at Total and off at Items Sold. Because of the else-if,
				// an index that matches both an on and an off position gets only the on command.
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b),  new Byte((byte) 0x45)}));
				}
			else if ( i == 8 || i == lines.size()-6)
				{
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b),  new Byte((byte) 0x46)}));
				}

			// The signature is built as its own raster block in a fresh list, then appended just
			// before the first payment line's text.
			if (isCredit && merchantCopy && i == lines.size()-5 && signatureImage != null){
				commandsList.addAll(printBitmapImage(new ArrayList<Byte>(), signatureImage, true));
			}
			// These two commands come just before the order ID line and the MAC address line.
			if (i == lines.size()-3){
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b), new Byte((byte) 0x69), new Byte((byte) 0x01), new Byte((byte) 0x01) }));
			}
			if (i == lines.size()-2){
				commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b), new Byte((byte) 0x69), new Byte((byte) 0x00), new Byte((byte) 0x00) }));
			}
			
			// getBytes uses the platform default charset. Each byte is boxed and appended after
			// the line's formatting commands.
			byte[] printData = line.getBytes();
			Byte[] tempList = new Byte[printData.length];
        	            copyArray(printData, tempList);
			commandsList.addAll(Arrays.asList(tempList));
           	}
		// Feed 2 lines after printing
		commandsList.addAll(Arrays.asList(new Byte[] { new Byte((byte) 0x1b),  new Byte((byte) 0x64),  new Byte((byte) 0x02)}));
		return commandsList;
	}


    /**
     * Boxes each byte of srcArray into cpyArray. The loop runs over cpyArray's length, so callers
     * size it to match the source, as every caller here does.
     */
    private static void copyArray(byte[] srcArray, Byte[] cpyArray) {
        for (int i = 0; i < cpyArray.length; i++){
            cpyArray[i] = new Byte(srcArray[i]);
        }
    }

	/**
	 * Unboxes the command list into the plain byte array that writePort takes.
	 */
	private static byte[] convertFromListByteArrayTobyteArray(List<Byte> byteList) {
		byte[] 	byteArray = new byte[byteList.size()];
		for (int index = 0;index < byteArray.length;index++) {
			byteArray[index] = byteList.get(index);
		}
		return byteArray;
	}
    /**
     * Opens the port with a 10000 ms timeout and waits 100 ms. It checks status at
     * beginCheckedBlock and writes all bytes in one call. It then checks status at endCheckedBlock
     * for cover, paper and offline, in that order. Every StarIOPortException from these steps,
     * including those thrown here, is caught below and rethrown with one of three messages for the
     * user.
     */
    private static void sendCommand(Context context, String portName, String portSettings,ArrayList<Byte> byteList )throws StarIOPortException {
	StarIOPort port = null;
	try {
	    port = StarIOPort.getPort(portName, portSettings, 10000, context);
	    try {
	        Thread.sleep(100);
	    } catch(InterruptedException e) {
	    }

	    StarPrinterStatus status = port.beginCheckedBlock();

	    if (true == status.offline) {
		throw new StarIOPortException("A printer is offline");
	    }
	    byte[] commandToSendToPrinter = convertFromListByteArrayTobyteArray(byteList);
	    port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);
	    status = port.endCheckedBlock();

	    if (true == status.coverOpen) {
		throw new StarIOPortException("Printer cover is open");
	    } else if (true == status.receiptPaperEmpty) {
		throw new StarIOPortException("Receipt paper is empty");
	    } else if (true == status.offline) {
		throw new StarIOPortException("Printer is offline");
	    }
	} catch (StarIOPortException e) {
		// The printer is named by the last three characters of portName, which must be at least
		// three characters long. Example: a port name ending in "A01" shows as A01.
		String printerName = portName.substring(portName.length()-3,portName.length());
		// The original message is matched only to choose advice. An unreachable network and no
		// route to host get their own text, and anything else gets the general checklist.
		if(e.getMessage().contains("ENETUNREACH (Network is unreachable)"))
			throw new StarIOPortException("\t\tNETWORK UNAVAILABLE\n\n" + "PLEASE CHECK YOUR INTERNET CONNECTIVITY");
		else if (e.getMessage().contains("EHOSTUNREACH (No route to host)"))
		{
			throw new StarIOPortException("\t\tCANNOT CONNECT TO PRINTER "+ printerName +"\n\n" + "PLEASE CHECK YOUR INTERNET CONNECTIVITY\n"+ "PLEASE MAKE SURE THE PRINTER IS TURNED ON");
		}
		else
			throw new StarIOPortException("CANNOT CONNECT TO PRINTER "+ printerName +"\n PLEASE CHECK THE FOLLOWING:\n" +"\nTHE PRINTER IS TURNED ON" + "\nTHE COVER IS CLOSED" + "\nPRINTER IS NOT OUT OF PAPER");
	} finally {
	    if (port != null) {
	        try {
	            StarIOPort.releasePort(port);
	        } catch (StarIOPortException e) {
	        }
	    }
	}
    }
	
	/**
	 * Appends to commandList and returns the same list: raster start data, the bitmap's raster
	 * data, end data and two CRLFs. If anything throws, the stack trace is printed and the list
	 * comes back with whatever was appended before the failure.
	 */
	public static ArrayList<Byte> printBitmapImage(ArrayList<Byte> commandList, Bitmap inputBitmap, boolean bitPattern){
		byte[] command ;
		try {
			RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.None, RasterDocument.RasTopMargin.Standard, 0, 13, 0);
			StarBitmap starBitmap = new StarBitmap(inputBitmap, true, 576);	

			command = rasterDoc.BeginDocumentCommandData();
			Byte[] tempList = new Byte[command.length];
                    	copyArray(command, tempList);
			commandList.addAll(Arrays.asList(tempList));

			command = starBitmap.getImageRasterDataForPrinting(bitPattern);
			tempList = new Byte[command.length];
                    	copyArray(command, tempList);
			commandList.addAll(Arrays.asList(tempList));
			command = rasterDoc.EndDocumentCommandData();
			tempList = new Byte[command.length];
                    	copyArray(command, tempList);
			commandList.addAll(Arrays.asList(tempList));
		        command = "\r\n\r\n".getBytes();
			tempList = new Byte[command.length];
                    	copyArray(command, tempList);
			commandList.addAll(Arrays.asList(tempList));

		} catch (Exception e){
			e.printStackTrace();
		}
            return commandList;
			
	}
	/**
	 * Builds one receipt copy as text lines, each ending in its own line breaks, in the fixed
	 * order that buildReceiptCopy indexes into. Any exception is logged, and the lines built so
	 * far are returned as a shorter list.
	 */
	public static ArrayList<String> buildPrintData(int receiptNumber, BestRingTransaction brt, ClientProducts clientProducts) {
		ArrayList<String> lines = new ArrayList<String> ();

		try {
			int i = 0;
			lines.add(i++, clientProducts.getName() + "\r\n");
			lines.add(i++, clientProducts.getReceiptAddress1() +  "\r\n");
			lines.add(i++, clientProducts.getReceiptAddress2() +  "\r\n");
			lines.add(i++, clientProducts.getReceiptPhone() +  "\r\n\r\n");
			
		        // Each call reads the current time, so copies built one after another each carry
		        // their own timestamp.
		        String date = new SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
			lines.add(i++, date + "\r\n");
			lines.add(i++,"Clerk ID: " + brt.getClerkID() + "\r\n");
			lines.add(i++,"------------------------------------------------\r\n");
			lines.add(i++,"ITEM \t\t     PRICE\r\n");
			
			ArrayList<ProductItem> itemizedList = brt.getItems();
			for ( ProductItem element : itemizedList) {
				String taxIndicator = "";
				// Employee and tab discount entries show the abbreviated state string; every other
				// entry shows the full one.
				if(element.getState() == ProductItem.EMPLOYEEDISCOUNT || element.getState() == ProductItem.TABDISCOUNT)
					taxIndicator = element.getAbbrevStateString();
				else
					taxIndicator = element.getStateString();
				
				// skip tax and tip entries
				if (!element.isTax() && !element.isTip()) {
					String saleitem = element.getDescription();
					// Descriptions of 24 characters or more are cut to their first 22, while a
					// 23-character description is kept whole. Example: a 30-character name prints
					// as 22 characters.
					if (saleitem.length() >= 24) saleitem = saleitem.substring(0, 22);
					// Each price is formatted as US currency and right-justified in 10 columns,
					// after the tab-separated description and state fields.
					lines.add(i++, saleitem + "\t" + taxIndicator + "\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(element.getSalePrice())) + "\r\n");

					}
			} // end for
					
			lines.add(i++, "\t\t----------\nSubtotal\t\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(brt.getSubTotal())) + "\r\n");
					
			if (brt.isCash()){
			lines.add(i++, "Tax\t\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTax())) + "\r\n");
			}
			else {
			// For credit, the Tips line goes into the same list entry as Tax, so cash and credit
			// receipts have the same number of entries.
			lines.add(i++, "Tax\t\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTax())) + "\r\nTips\t\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTips())) + "\r\n");
			}
			lines.add(i++, "------------------------------------------------\r\n");
			lines.add(i++, "Total \t\t" + rightJustify(10, NumberFormat.getCurrencyInstance(Locale.US).format(brt.getTotal())) + "\r\n");
			lines.add(i++, "------------------------------------------------\r\n\n");
			// The count is the size of getItems, so it includes the tax and tip entries skipped
			// above.
			lines.add(i++,"Items Sold: " + brt.getItems().size() + "\r\n\r\n");
			String accountType = "";

			if (brt.isCash()) {
				accountType = "CASH";
			}
			else {
				accountType = "CREDIT";
			}

			// Each payment branch below adds two entries, which keeps the last five entries where
			// buildReceiptCopy expects them.
			if (accountType.equals("CASH")){
				lines.add(i++, "Account: " + accountType + "\r\n" + "Change Due:  "
						+ NumberFormat.getCurrencyInstance(Locale.US).format(brt.getChangeDue()) + "\r\n\r\n");
				lines.add(i++, "\r\n");
			}

			// A wristband payment has no card data: its UID takes the card lines' place.
			else if (brt.getRFIDTagID() != null) {
				lines.add(i++, "RFID\r\nUID: " + brt.getRFIDTagID() + "\r\n");
				lines.add(i++, "\r\n");
			}

			else if (accountType.equals("CREDIT") && receiptNumber == CUSTOMER_COPY) {
				// The customer copy of a credit sale shows the card type, display number and
				// cardholder name, with no signature area.
				lines.add(i++,accountType 
			    	    + "\r\n" 
			    	    + brt.getEpd().getCardType() + "    " 
			    	    + brt. getEpd().getDisplayNumber() 
			    	    + "\n NAME:  " 
			    	    + brt.getEpd().getLastName() + "  " 
			    	    + brt.getEpd().getFirstName());
				lines.add(i++,"\r\n");
			} else if (accountType.equals("CREDIT") && receiptNumber == MERCHANT_COPY) {
				if (brt.getSignature() != null) {
					// Decoding into the static field is what lets buildReceiptCopy print the
					// signature. With a signature the second entry is empty; without one it is a
					// blank line to sign by hand.
					signatureImage = Signature.decodeBase64 (brt.getSignature().getImageEncodedBase64());
					lines.add(i++,accountType 
				    	    + "\r\n" 
				    	    + brt.getEpd().getCardType() + "    " 
				    	    + brt. getEpd().getDisplayNumber() 
				    	    + "\n NAME:  " 
				    	    + brt.getEpd().getLastName() + "  " 
				    	    + brt.getEpd().getFirstName());
				    lines.add(i++,"");
				} else {
					lines.add(i++,accountType 
				    	    + "\r\n" 
				    	    + brt.getEpd().getCardType() + "    " 
				    	    + brt. getEpd().getDisplayNumber() 
				    	    + "\n NAME:  " 
				    	    + brt.getEpd().getLastName() + "  " 
				    	    + brt.getEpd().getFirstName());
					lines.add(i++,"\r\n\r\n\r\n Signature: ________________________  \r\n");
				}
			}
		
			lines.add(i++,"\r\n\r\n ORDER ID:" + brt.getOrderID() + "\r\n\r\n");
			lines.add(i++,"MAC Address: " + brt.getDeviceInfo().getMacAddress() + "\r\n\n");
		        
		        // Only CUSTOMER_COPY gets the customer label; any other receiptNumber is labeled
		        // as the merchant copy.
		        if (receiptNumber == CUSTOMER_COPY){
				lines.add(i++, clientProducts.getReceiptFooter() + "\r\n\n *** CUSTOMER COPY *** \r\n");
		        }
		        else {
		        		lines.add(i++, clientProducts.getReceiptFooter() + "\r\n\n *** MERCHANT COPY *** \r\n");
		        }
			
			}
	catch (Exception e) {
		Logger.error(e);

	}
		return lines;
}
}
