/*
 * A SAX handler that streams each sheet of an xlsx package as tab-separated text. getText walks
 * the sheets, writes each sheet name on its own line, and parses the sheet XML with this object as
 * the handler. startElement and characters collect a cell's text, and endElement appends it with a
 * tab. Each row ends with a newline and is written to the output in the chosen encoding.
 */
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.poi.ooxml.util.SAXHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class xlsx extends DefaultHandler {
    private OPCPackage opcPkg;
    private XSSFReader xssReader;
    private SharedStrings strTable;
    private String cellValue;
    private boolean valIsStr;
    private StringBuffer buff;
    private BufferedOutputStream bos;
    private String enc;

    public xlsx(OPCPackage pkg) throws Exception {
        this.opcPkg = pkg;
        this.xssReader = new XSSFReader(this.opcPkg);
        this.strTable = this.xssReader.getSharedStringsTable();
        this.buff = new StringBuffer();
    }

    public void close() throws Exception {
        this.opcPkg.close();
    }

    /**
     * Every start tag resets cellValue, so only text gathered since the most recent start tag is
     * kept. A c element with t="s" marks its value as an index into the shared strings table.
     */
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (name.equals("c")) {
            String cellType = attributes.getValue("t");
            this.valIsStr = (cellType != null && cellType.equals("s"));
        }
        this.cellValue = "";
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        // The lookup runs at the first end tag after such a cell, normally its v. For example, a
        // value of 3 becomes the fourth shared string.
        if (this.valIsStr) {
            int i = Integer.parseInt(this.cellValue);
            cellValue = strTable.getItemAt(i).getString();
            valIsStr = false;
        }
        // Both v values and t text are emitted, each followed by a tab, so a row with cells a and
        // b gives "a\tb\t" and then a newline.
        if (name.equals("v") || name.equals("t")) {
            this.buff.append(this.cellValue);
            this.buff.append("\t");
        } else if (name.equals("row")) {
            this.buff.append("\n");
            try {
                this.bos.write(this.buff.toString().getBytes(this.enc));
                this.buff = new StringBuffer();
            } catch (Exception e) {
                throw new SAXException(e.getMessage());
            }
        }
    }

    public void characters(char[] ch, int start, int length) {
        cellValue += new String(ch, start, length);
    }

    /**
     * enc is a Java charset name. buff is written only at a row end, so a sheet name goes out
     * together with that sheet's first row.
     */
    public boolean getText(FileOutputStream fos, String enc) throws Exception {
        this.bos = new BufferedOutputStream(fos);
        this.enc = enc;
        XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator)this.xssReader.getSheetsData();
        while (iter.hasNext()) {
            try (InputStream is = iter.next()) {
                this.buff.append(iter.getSheetName());
                this.buff.append("\n");
                XMLReader parser = SAXHelper.newXMLReader();
                parser.setContentHandler(this);
                parser.parse(new InputSource(is));
            }
            this.bos.flush();
            fos.flush();
        }
        return true;
    }
}
