/*
 * Runs as a background task that downloads an XML version descriptor from the URL in the
 * update_url string resource, parses it with a SAX handler, and compares the extracted version
 * with the app_version resource. The outcome is reported only through broadcasts on the given
 * Context. On success it sends either a need-to-update action carrying the new version as the
 * "versionName" extra or a don't-update action; on failure it sends a dialog-dismiss action. A
 * dismiss action is also sent after every run. VersionHandler fills a ParsedDataSet as parse
 * events arrive, and the task keeps that result in dataSet so getVersion can read it afterwards.
 */
package ru.zenrenix.www.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.zenrenix.www.R;
import ru.zenrenix.www.broadcast.Action;

public class CheckVersion extends AsyncTask<Void, String, Boolean>
{
    /**
     * Null until doInBackground reaches the end of a parse and assigns the handler's result.
     */
    ParsedDataSet dataSet;
    private Context mContext;

    public CheckVersion(Context context)
    {
        this.mContext = context;
    }

    /**
     * Reads dataSet, so call it only after the task has parsed a response.
     */
    public String getVersion()
    {
        return dataSet.getExtractedVersion();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            DefaultHttpClient hc = new DefaultHttpClient();
            ResponseHandler<String> res = new BasicResponseHandler();
            HttpGet getMethod = new HttpGet(mContext.getString(R.string.update_url));

            String response = null;
            try
            {
                // BasicResponseHandler returns the body as a string for a 2xx status and otherwise
                // throws HttpResponseException, an IOException, so any failed request lands in the
                // catch below with response still null.
                response = hc.execute(getMethod, res);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Execution continues after this catch: the null response becomes an empty string
                // at the parse step, which is not a well-formed document, so parse throws a
                // SAXException, a second dismiss is broadcast and the task returns false.
                sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handler reads localName, which only a namespace-aware parser fills
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            // External entities are never resolved
            xr.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // An empty stream stands in for whatever the systemId points to, so a DTD or
                    // external entity in the response expands to nothing.
                    return new InputSource(new StringReader(""));
                }
            });

            VersionHandler versionHandler = new VersionHandler();
            xr.setContentHandler(versionHandler);

            InputSource inputSource = new InputSource();
            inputSource.setEncoding("UTF-8");
            inputSource.setCharacterStream(new StringReader(response != null ? response : ""));
            xr.parse(inputSource);

            // The handler replaces its data set in startDocument, so this is the object filled by
            // this parse.
            dataSet = versionHandler.getParsedData();

            // Only a result of 2 from Utils.checkVersion triggers the update broadcast with the
            // downloaded version attached; any other result sends the don't-update action.
            if (Utils.checkVersion(mContext.getString(R.string.app_version), dataSet.getExtractedVersion()) != 2)
                sendBroadcast(Action.TMDRIVER_DONT_UPDATE);
            else
                sendBroadcast(Action.TMDRIVER_NEED_TO_UPDATE, dataSet.getExtractedVersion());

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
            return false;
        }
        catch (SAXException e)
        {
            e.printStackTrace();
            sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
            return false;
        }
        catch (ClientProtocolException e)
        {
            // ClientProtocolException is a subtype of IOException, so its clause must come before
            // the IOException clause or the code would not compile.
            e.printStackTrace();
            sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
        }
        catch (ParserConfigurationException e)
        {
            // newSAXParser throws this when the factory cannot build a parser with the requested
            // namespace-aware configuration.
            e.printStackTrace();
            sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread after doInBackground and dismisses the dialog whatever the result,
        // so on a failed run the dismiss action reaches receivers more than once.
        sendBroadcast(Action.DIALOG_UPDATE_DISMISS);
    }

    private void sendBroadcast(String iBroadcast)
    {
        mContext.sendBroadcast(new Intent(iBroadcast));
    }

    private void sendBroadcast(String iBroadcast, String versionName)
    {
        // Receivers read the new version from the "versionName" extra.
        mContext.sendBroadcast(new Intent(iBroadcast).putExtra("versionName", versionName));
    }

    /**
     * Tracks which element the parser is inside with one flag per element name, set on the opening
     * tag and cleared on the matching closing tag, and copies text events into the ParsedDataSet
     * only while the Version or Link flag is set.
     */
    public class VersionHandler extends DefaultHandler
    {

        private boolean inRoot = false;
        private boolean inVersion = false;
        private boolean inLink = false;

        private ParsedDataSet mParsedDataSet = new ParsedDataSet();

        public ParsedDataSet getParsedData()
        {
            return this.mParsedDataSet;
        }

        @Override
        public void startDocument() throws SAXException
        {
            // Each parse starts with an empty data set, so values from an earlier document cannot
            // carry over.
            this.mParsedDataSet = new ParsedDataSet();
        }

        @Override
        public void endDocument() throws SAXException
        {
            // Nothing to do
        }

        /**
         * Gets be called on opening tags like:
         * <tag>
         * Can provide attribute(s), when xml was like:
         * <tag attribute="attributeValue">
         */
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException

        {
            super.startElement(namespaceURI, localName, qName, atts);

            // Matching uses localName, which the namespace-aware factory fills; a prefixed tag
            // such as x:Version still matches by its local part.
            if (localName.equals("TMDriver"))
                inRoot = true;
            else if (localName.equals("Version"))
                inVersion = true;
            else if (localName.equals("Link"))
                inLink = true;

        }

        /**
         * Gets be called on closing tags like:
         * </tag>
         */
        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
            if (localName.equals("TMDriver"))
                inRoot = false;
            else if (localName.equals("Version"))
                inVersion = false;
            else if (localName.equals("Link"))
                inLink = false;

        }

        /**
         * Gets be called on the following structure:
         * <tag>characters</tag>
         */
        @Override
        public void characters(char[] ch, int start, int length)
        {
            // Text between <Version> and </Version> becomes the extracted version, and text
            // between <Link> and </Link> becomes the link.
            if (inVersion)
            {
                String ver = new String(ch, start, length);
                mParsedDataSet.setExtractedVersion(ver);
            }

            if (inLink)
            {
                String link = new String(ch, start, length);
                mParsedDataSet.setExtractedLink(link);
            }
        }
    }

    /**
     * Holds the values pulled from the response; each stays null when its element is absent.
     */
    public class ParsedDataSet
    {
        private String extractedVersion = null;
        private String extractedLink = null;

        public String getExtractedVersion()
        {
            return extractedVersion;
        }

        public void setExtractedVersion(String extractedString)
        {
            this.extractedVersion = extractedString;
        }

        public void setExtractedLink(String extractedString)
        {
            this.extractedLink = extractedString;
        }
    }
}
