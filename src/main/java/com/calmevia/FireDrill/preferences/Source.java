package com.calmevia.FireDrill.preferences;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Arrays;

/**
 * A source the account can link: its display name, its type (which names its icon) and the url
 * of its linking page. It travels between screens as the "selected_source" extra.
 */
public class Source implements Parcelable {
  public String name;
  public String type;
  public String url;

  public Source() {
  }

  private Source(Parcel in) {
    name = in.readString();
    type = in.readString();
    url = in.readString();
  }

  /**
   * Reads one object with the keys "name", "type" and "url"; other keys are skipped and null
   * values are left null.
   */
  public static Source fromJson(JsonReader reader) throws IOException {
    Source source = new Source();

    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();
      if (reader.peek() == JsonToken.NULL) {
        reader.nextNull();
      } else if (key.equals("name")) {
        source.name = reader.nextString();
      } else if (key.equals("type")) {
        source.type = reader.nextString();
      } else if (key.equals("url")) {
        source.url = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();

    return source;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Source)) {
      return false;
    }
    Source other = (Source) object;
    return TextUtils.equals(name, other.name) && TextUtils.equals(type, other.type)
        && TextUtils.equals(url, other.url);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] { name, type, url });
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(type);
    dest.writeString(url);
  }

  public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
    @Override
    public Source createFromParcel(Parcel in) {
      return new Source(in);
    }

    @Override
    public Source[] newArray(int size) {
      return new Source[size];
    }
  };
}
