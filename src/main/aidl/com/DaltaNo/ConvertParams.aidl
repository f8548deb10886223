package com.DaltaNo;

parcelable ConvertParams;
