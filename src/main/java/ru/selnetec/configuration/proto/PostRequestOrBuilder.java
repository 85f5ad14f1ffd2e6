/*
 * Read-only view of a post request and its builder: a long dataset id and indexed string
 * parameters, also readable as bytes.
 */
package ru.selnetec.configuration.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface PostRequestOrBuilder extends
        MessageOrBuilder {

  long getDatasetId();

  List<String>
      getParametersList();

  int getParametersCount();

  String getParameters(int index);

  ByteString
      getParametersBytes(int index);
}
