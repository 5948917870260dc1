package com.telvavex.mv.session;

import com.telvavex.mv.kernel.Command;
import com.telvavex.mv.kernel.CtrlWindow;
import com.telvavex.mv.kernel.MainMvConf;
import com.telvavex.mv.kernel.ScriptState;
import com.telvavex.mv.kernel.Variable;
import com.telvavex.mv.kernel.VariableTable;
import com.telvavex.mv.logging.AlarmManager;
import com.telvavex.util.AddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class HttpRequestThread extends Thread {
    private final ScriptState job;

    public HttpRequestThread(ScriptState job) {
        this.job = job;
        start();
    }

    @Override
    public final void run() {
        if (MainMvConf.shuttingDown) {
            return;
        }
        CtrlWindow ctrlWindow = this.job.context;
        Command command = this.job.command;
        VariableTable varBindList = (VariableTable) this.job.data;
        int method = (int) this.job.startValue;
        int port = (int) this.job.stepValue;
        String host = this.job.primaryText;
        String path = this.job.secondaryText;
        String headerText = this.job.tertiaryText;
        String text = (headerText != null ? headerText : "").replace('\r', ' ');
        text = text.replace('\n', ' ');
        String[] headerFields = AddressUtils.splitFields(':', text, 25);
        int fieldCount = headerFields.length;
        for (int i = 0; i < fieldCount; i++) {
            headerFields[i] = headerFields[i].trim();
        }
        text = "";
        for (int i = 0; i < varBindList.size(); i++) {
            Variable scriptVariable = varBindList.getVariable(i);
            if (scriptVariable == null || scriptVariable.data.getLength() <= 0) {
                break;
            }
            text = text + scriptVariable.data.getString();
        }
        int responseLength = 0;
        int pos = 0;
        try {
            URL url = new URL("http", host, port, path);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            if (method == 1) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
            }
            if (method != 1) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            connection.setDefaultUseCaches(false);
            int i = 0;
            while (i < fieldCount && i + 1 < fieldCount) {
                connection.setRequestProperty(headerFields[i],
                        headerFields[++i]);
                ++i;
            }
            if (method != 1) {
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(text.getBytes());
            }
            text = readResponse(connection);
            responseLength = text.length();
        } catch (Exception exception) {
            responseLength = 0;
            String message = "http client write/read error" + exception.getMessage();
            System.out.println(message);
            AlarmManager.raiseSimpleAlarm(null, 0, message, 1, 1);
        }
        if (MainMvConf.manager.isManaged(ctrlWindow) 
                || MainMvConf.holder.holds(ctrlWindow)) {
            pos = 0;
            int chunkIndex = 0;
            if (responseLength != 0) {
                // store the response in chunks of at most 512 characters
                while (pos < responseLength) {
                    Variable scriptVariable;
                    if ((scriptVariable = varBindList.getVariable(chunkIndex)) == null) {
                        scriptVariable = varBindList.createVariableAt(chunkIndex);
                    }
                    int chunkLength = 512;
                    if (pos + chunkLength >= responseLength) {
                        chunkLength = responseLength - pos;
                    }
                    scriptVariable.data.setString(
                            text.substring(pos, pos + chunkLength), (short) 4);
                    pos += chunkLength;
                    ++chunkIndex;
                }
            }
            command.storeResult(ctrlWindow, null, chunkIndex);
            ctrlWindow.view.gotoLine(command.lineNo + 1);
        }
    }

    private static String readResponse(URLConnection connection) throws IOException {
        BufferedReader bufferedReader = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            int ch = 0;
            while ((ch = bufferedReader.read()) != -1) {
                stringBuffer.append((char) ch);
            }
        } catch (Exception e) {
            System.out.println("Cannot read from URL" + e.toString());
            throw e;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException iOException) {
                System.out.println("Error closing URLReader!");
                throw iOException;
            }
        }
        return stringBuffer.toString();
    }
}
