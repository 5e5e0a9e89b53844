package com.vmware.vide.vlogbrowser.core.export;

import java.io.IOException;
import java.io.Writer;

public class JsonMiniWriter {
    Writer writer;
    String indent = "    ";
    String EOL = "\n";
    String space = " ";
    int    level = 0; 
    State  prevState = State.START;
    
    JsonMiniWriter(Writer writer){
        this.writer = writer;
    }
    
    void flush() throws IOException{
        writer.flush();
    }
    
    private void printIndent() throws IOException {
        if(prevState == State.NAME){
            return; 
        }
        for(int i = 0; i < level; i++)
            writer.append(indent);
    }

    void setIndent(String indent){
        this.indent = indent;
    }
    
    private void printEOL(boolean more) throws IOException {
        if(more && (prevState == State.END_OBJECT 
                || prevState == State.END_ARRAY
                || prevState == State.VALUE)){
            writer.append(',');
        }
        if(prevState != State.START && prevState != State.NAME){
            writer.append(EOL);    
        }    
    }

    void setEOL(String eol){
        this.EOL = eol;
    }
    
    void beginObject() throws IOException {
        printEOL(true);
        printIndent();
        writer.append('{');
        level++;
        prevState = State.BEGIN_OBJECT;    
    }
    
    void endObject() throws IOException {
        printEOL(false);
        level--;
        printIndent();
        writer.append('}');
        prevState = State.END_OBJECT;
    }
    
    void beginArray() throws IOException {
        printEOL(true);
        printIndent();
        writer.append('[');
        level++;
        prevState = State.BEGIN_ARRAY;   
    }
    
    void endArray() throws IOException {
        printEOL(false);
        level--;
        printIndent();
        writer.append(']');
        prevState = State.END_ARRAY;
    }
    
    void name(String name) throws IOException{
        printEOL(true);
        printIndent();
        writer.append('"');
        writer.append(escape(name));
        writer.append("\":");
        writer.append(space);
        prevState = State.NAME;
    }
    
    void value(String value) throws IOException{
        printEOL(true);
        printIndent();
        writer.append('"');
        writer.append(escape(value));
        writer.append('"');
        prevState = State.VALUE;
    }
    
    String escape(String str){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < str.length(); i++){
            char c = str.charAt(i);
  
            if(c == '"') {
              builder.append("\\\"");
            } else if(c == '\\') {
              builder.append("\\\\");
            } else if(c == '/') {
                builder.append("\\/");
            } else if(c == '\b') {
                builder.append("\\b");
            } else if(c == '\f') {
                builder.append("\\f");
            } else if(c == '\n') {
                builder.append("\\n");
            } else if(c == '\r') {
                builder.append("\\r");
            } else if(c == '\t') {
                builder.append("\\t");
            } else if(c <= 0x000F) {
                // single hex digit control characters
                builder.append("\\u000");
                builder.append(Integer.toHexString(c));
            } else if((0x001F < c) && ((0x007F > c) || (c > 0x009F))) {
                builder.append(c);
                // 0x7F - 0x9F are not printable characters
            } else {
                // two hex digit control characters
                builder.append("\\u00");
                builder.append(Integer.toHexString(c));
            }
        }
        return builder.toString();
    }
    
    static enum State{
        START, 
        NAME,
        VALUE,
        BEGIN_OBJECT,
        END_OBJECT,
        BEGIN_ARRAY,
        END_ARRAY
    }
}
