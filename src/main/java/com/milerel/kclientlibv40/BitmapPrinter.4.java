package com.milerel.kclientlibv40;

import android.graphics.pdf.PdfDocument;
import java.io.FileOutputStream;

/**
 * Builds a text print job from a tag-based input file into output, then sends it to the device
 * in chunks or writes it to a file, once per copy.
 */
public class BitmapPrinter {
	// NEW FIELDS (P4)
	double lineCounter;
	double pageHeight;
	double baseY2;
	double pageWidth;
	String subProjectPrefix;

	/**
	 * Replaces each bracketed name such as [<NUM>] with its value; the brackets are not copied.
	 * Returns false without changing data when the text holds neither "SELECT" (any case) nor '{'.
	 */
	boolean expandMacros(StringHolder data) {
		// Expande alguns comandos
		StringBuilder info = new StringBuilder();

		// Only texts containing "SELECT" or 123 = '{' are expanded
		String localString = data.value.toUpperCase();

		if ((localString.indexOf("SELECT") < 0) && (localString.indexOf(123) < 0))
			return false;

		int i = 0;
		// value of the last expanded tag
		String value = "";

		while (i < data.value.length()) {
			char c1 = data.value.charAt(i);

			if (c1 == '[') {
				i++;
				String str3 = "";

				while (i < data.value.length()) {
					c1 = data.value.charAt(i);
					if (c1 == ']')
						break;
					str3 = str3 + String.valueOf(c1);
					i++;
				}

				// An unclosed '[' returns false before the assignment below, so data.value stays
				// unchanged.
				if (c1 != ']')
					return false;

				if (str3.equalsIgnoreCase("<DA>")) {
					StringHolder date = new StringHolder("");
					CUtil.getDateTime(date, new StringHolder(""));
					value = date.value;
				} else if (str3.equalsIgnoreCase("<HA>")) {
					StringHolder date = new StringHolder("");
					StringHolder Time = new StringHolder("");
					CUtil.getDateTime(date, Time);
					value = Time.value;
				} else if (str3.equalsIgnoreCase("<EXR>")) {
					value = exrValue;
				} else if (str3.equalsIgnoreCase("<TIP>")) {
					value = sourceText;
				} else if (str3.equalsIgnoreCase("<TPD>")) {
					value = sourceText;
				} else if (str3.equalsIgnoreCase("<SER>")) {
					value = serialValue;
				} else if (str3.equalsIgnoreCase("<NUM>")) {
					value = numberValue;
				} else if (str3.equalsIgnoreCase("<PRINTER_TYPE>")) {
					value = CUtil.IntToString(CDadosCarregados.printerType);
				} else if ((CUtil.left(str3, 3).equals("<MM")) && (CUtil.right(str3, 1).equals(">"))) {
					int index = CUtil.StringToInt(CUtil.between("<MM", str3, ">", false));
					// Alias indices run 0..99, so aliasNames must hold at least 100 entries.
					if ((index >= 0) && (index < 100)) {
						value = aliasNames[index];
					} else {
						value = "";
					}
				} else if (CUtil.left(str3, 5).equalsIgnoreCase("<RVAR") && CUtil.right(str3, 1).equals(">")) {
					int index;
					// Both <RVAR(n)> and <RVARn> are accepted.
					if (CUtil.left(str3, 6).equalsIgnoreCase("<RVAR(") && CUtil.right(str3, 2).equals(")>")) {
						index = CUtil.StringToInt(CUtil.between("<RVAR(", str3, ")>", false));
					} else {
						index = CUtil.StringToInt(CUtil.between("<RVAR", str3, ">", false));
					}

					if ((index >= 0) && (index < 100)) {
						value = aliasNames[index];
					} else {
						value = "";
					}
				}
				info.append(value);
			} else {
				info.append(c1);
			}

			i++;
		}

		data.value = info.toString();

		return true;
	}

	/**
	 * The label is exactly two characters, optionally after '/', followed by ' ' or '>'. For
	 * example, "<NI 1>" gives tag "NI" with params ["1"]. Any text before '<' is skipped, and end
	 * of input or a malformed tag returns false. outParams needs a free slot past the last param,
	 * because translateTag shifts params right by one; renderDocument passes 60 slots.
	 */
	boolean readTag(StringHolder outTag, String[] outParams, IntRef outParamCnt, StringHolder outPayload) {
		CharHolder charHolder = new CharHolder((char) 0);

		// Search for the tag start
		if (!readChar(charHolder))
			return false; // didn't find the tag start

		while (charHolder.value != '<') {
			if (!readChar(charHolder))
				return false; // didn't find a tag
		}

		// get the tag label chars
		outTag.value = "";

		if (!readChar(charHolder))
			return false;

		if (charHolder.value == '>' || charHolder.value == ' ')
			return false;

		outTag.value = String.valueOf(charHolder.value);

		if (charHolder.value == '/') {
			if (!readChar(charHolder))
				return false;
			if (charHolder.value == '>' || charHolder.value == ' ')
				return false;

			outTag.value = outTag.value + String.valueOf(charHolder.value);
		}

		if (!readChar(charHolder))
			return false;
		if (charHolder.value == '>' || charHolder.value == ' ')
			return false;

		outTag.value = outTag.value + String.valueOf(charHolder.value);

		// get tag params
		outParamCnt.value = 0;

		if (!readChar(charHolder))
			return false;
		if (charHolder.value == '>') // no tag params
		{
			translateTag(outTag, outParams, outParamCnt, outPayload);
			return true;
		} else if (charHolder.value != ' ')
			return false;

		while (charHolder.value != '>') {
			// Get the next tag param
			if (!readChar(charHolder))
				return false;

			// Every param is built in the shared charBuf starting at 0.
			bufLength = 0;

			boolean quoted;

			while (true) {
				// delimiter reached
				if (charHolder.value == '>' || charHolder.value == ' ') {
					quoted = false;
					break;
				}

				// a tag param enclosed by double quotes
				if (charHolder.value == '"') {
					if (!readChar(charHolder))
						return false;

					while (charHolder.value != '"') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;
					}
				}
				// a tag param enclosed by single quotes
				else if (charHolder.value == '\'') {
					if (!readChar(charHolder))
						return false;

					while (charHolder.value != '\'') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;
					}
				} else {
					// nested tag <...>: spaces and delimiters inside it are kept
					if (charHolder.value == '<') {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
						if (!readChar(charHolder))
							return false;

						while (charHolder.value != '>') {
							ensureBufferCapacity(1);
							charBuf[bufLength] = charHolder.value;
							bufLength++;
							if (!readChar(charHolder))
								return false;
						}
					}

					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;

					if (!readChar(charHolder))
						return false;
					continue;
				}

				quoted = true;
				break;
			} // while param chars

			outParams[outParamCnt.value] = String.valueOf(charBuf, 0, bufLength);

			// Repeated spaces yield empty unquoted params, which are dropped, but a quoted ""
			// still counts. For example, <XX a  ""> gives 2 params.
			if (quoted || !outParams[outParamCnt.value].equals("")) {
				outParamCnt.value++;
			}
		} // while tags

		// CT tag: read data until the </CT> tag
		if (outTag.value.equalsIgnoreCase("CT")) {
			bufLength = 0;

			while (charHolder.value != '<') {
				if (!readChar(charHolder))
					return false;

				if (charHolder.value != '<') {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
			}
			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'C')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'T')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;
		}

		// DN tag: read data until the </DN> tag
		if (outTag.value.equalsIgnoreCase("DN")) {
			bufLength = 0;

			while (charHolder.value != '<') {
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '<') {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
			}
			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'D')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'N')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;
		}

		// SQ tag: read the SQL until the </SQ> tag; a "<" inside double quotes is kept
		if (outTag.value.equalsIgnoreCase("SQ")) {
			bufLength = 0;
			boolean quoting = false;

			// A '<' is taken as the end only outside double quotes. The quote characters stay in
			// the payload.
			while ((charHolder.value != '<') || (quoting)) {
				if (!readChar(charHolder))
					return false;
				if ((charHolder.value != '<') || (quoting)) {
					ensureBufferCapacity(1);
					charBuf[bufLength] = charHolder.value;
					bufLength++;
				}
				if (charHolder.value == '"')
					quoting = !quoting;
			}

			outPayload.value = String.valueOf(charBuf, 0, bufLength);

			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '/')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'S')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != 'Q')
				return false;
			if (!readChar(charHolder))
				return false;
			if (charHolder.value != '>')
				return false;

			if (accepting) {
				outPayload.value = expandSql(outPayload.value);
			}
		}

		// IM tag: with 6 params the first one is expanded into the payload,
		// with 5 params the payload is read until the </IM> tag
		if (outTag.value.equalsIgnoreCase("IM")) {
			// With 6 params, the first is expanded even when not accepting. It is then removed and
			// the rest move down one slot.
			if (outParamCnt.value == 6) {
				outPayload.value = expandSql(outParams[0]);

				outParams[0] = outParams[1];
				outParams[1] = outParams[2];
				outParams[2] = outParams[3];
				outParams[3] = outParams[4];
				outParams[4] = outParams[5];
				outParamCnt.value = 5;
			} else if (outParamCnt.value == 5) {
				bufLength = 0;
				boolean quoting = false;

				while ((charHolder.value != '<') || (quoting)) {
					if (!readChar(charHolder))
						return false;
					if ((charHolder.value != '<') || (quoting)) {
						ensureBufferCapacity(1);
						charBuf[bufLength] = charHolder.value;
						bufLength++;
					}
					if (charHolder.value == '"')
						quoting = !quoting;
				}
				outPayload.value = String.valueOf(charBuf, 0, bufLength);

				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '/')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != 'I')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != 'M')
					return false;
				if (!readChar(charHolder))
					return false;
				if (charHolder.value != '>')
					return false;

				if (accepting) {
					outPayload.value = expandSql(outPayload.value);
				}
			}
		}

		translateTag(outTag, outParams, outParamCnt, outPayload);

		return true;
	}

	/**
	 * Sources are tried in a fixed order: label text, pending text, the lowest active header, the
	 * highest active record, then the file. A position of -1 marks a source as inactive. An active
	 * source that is used up returns false instead of falling through to the next one.
	 */
	boolean readChar(CharHolder data) {
		// read back the current label text
		if (passMode >= 0) {
			if (passMode >= sourceName.length())
				return false;
			data.value = sourceName.charAt(passMode);
			passMode++;
			return true;
		}
		// read back the pending text
		if (measurePass >= 0) {
			if (measurePass >= fallbackText.length())
				return false;
			data.value = fallbackText.charAt(measurePass);
			measurePass++;
			return true;
		}
		// read head characters
		for (int i = 0; i < itemCount; i++) {
			if (blockStarts[i] >= 0) {
				if (blockStarts[i] >= fieldValues[i].length())
					return false;

				data.value = fieldValues[i].charAt(blockStarts[i]);
				blockStarts[i]++;
				return true;
			}
		}

		// read label records chars
		for (int i = itemCount - 1; i >= 0; i--) {
			if (itemStates[i] >= 0) {
				if (itemStates[i] >= labelDefinitions[i].length())
					return false;

				data.value = labelDefinitions[i].charAt(itemStates[i]);
				itemStates[i]++;

				// A record character is also copied into the captures of the deeper levels,
				// stopping at the first header-label level.
				for (int j = i + 1; j < itemCount; j++) {
					if (flags[j])
						listBuffer.append(data.value);
					if (placeholderActive[j])
						fieldValues[j] = fieldValues[j] + String.valueOf(data.value);
					if (flags[j])
						break;
				}
				return true;
			}
		}

		// no header or label to process, process a source character
		boolean ret = session.readChar(data);
		if (ret) {
			if (inBlock)
				footerBuffer.append(data.value);
			if (inPlaceholder)
				placeholderBuffer.append(data.value);

			// A file character is mirrored into the open block and header buffers. It also goes to
			// each level's capture from level 0 up to the first header-label level.
			for (int j = 0; j < itemCount; j++) {
				if (flags[j])
					listBuffer.append(data.value);
				if (placeholderActive[j])
					fieldValues[j] = fieldValues[j] + String.valueOf(data.value);
				if (flags[j])
					break;
			}
		}
		return ret;
	}

	// Translates alias tags into their base tags
	void translateTag(StringHolder tag, String[] outParams, IntRef outParamCnt, StringHolder outPayload) {
		int save_i;

		// S1, S2 and S3 become SQ with "1", "2" or "3" prepended, and the last original param
		// becomes the payload. For example, <S1 x y> gives SQ with params [1, x] and payload y.
		if (tag.value.equalsIgnoreCase("S1")) {
			for (save_i = outParamCnt.value; save_i > 0; save_i--) {
				outParams[save_i] = outParams[save_i - 1];
			}
			outParams[0] = "1";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("S2")) {
			for (save_i = outParamCnt.value; save_i > 0; save_i--) {
				outParams[save_i] = outParams[save_i - 1];
			}
			outParams[0] = "2";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("S3")) {
			for (save_i = outParamCnt.value; save_i > 0; save_i--) {
				outParams[save_i] = outParams[save_i - 1];
			}
			outParams[0] = "3";
			tag.value = "SQ";
			outParamCnt.value++;
			outPayload.value = outParams[outParamCnt.value - 1];
			outParamCnt.value--;
		} else if (tag.value.equalsIgnoreCase("PD")) {
			// A PD tag with no params defaults to "2".
			if (outParamCnt.value == 0) {
				outParams[0] = "2";
				outParamCnt.value++;
			}
		} else if (tag.value.equalsIgnoreCase("DT")) {
			// DT and D2 become LP with "2" or "3" inserted as the first param.
			outParams[1] = outParams[0];
			outParams[0] = "2";
			tag.value = "LP";
			outParamCnt.value++;
		} else if (tag.value.equalsIgnoreCase("/DT")) {
			tag.value = "/LP";
		} else if (tag.value.equalsIgnoreCase("D2")) {
			outParams[1] = outParams[0];
			outParams[0] = "3";
			tag.value = "LP";
			outParamCnt.value++;
		} else if (tag.value.equalsIgnoreCase("/D2")) {
			tag.value = "/LP";
		}
	}

	/**
	 * Keeps at least 10 spare chars, doubling the capacity as needed. For example, bufLength 30, size
	 * 1 and capacity 40 give 80. bufCapacity must be positive, or the doubling never ends.
	 */
	void ensureBufferCapacity(int size) {
		if (bufLength + size + 10 > bufCapacity) // fields growth capacity
		{
			int tmp = bufCapacity * 2;
			while (bufLength + size + 10 > tmp) {
				tmp = tmp * 2;
			}

			char[] idx2 = new char[tmp];
			System.arraycopy(charBuf, 0, idx2, 0, bufLength);
			charBuf = idx2;
			bufCapacity = tmp;
		}
	}

	String expandSql(String aData) {
		String afterReplace;

		// With no form dialog, the only expansion is removing double quotes. Placeholders are
		// replaced in both cases.
		if (formDialog == null) {
			afterReplace = aData.replace("\"", "");
		} else {
			// Each call evaluates with fresh temp vars and a zeroed error state, and reloads the
			// project variables for subProjectPrefix.
			TempVars newTemp = new TempVars();

			newTemp.errorState = new ErrorInfo();
			newTemp.errorState.subCode = 0;
			newTemp.errorState.code = 0;
			newTemp.errorState.message = "";
			newTemp.errorState.detail = "";
			newTemp.recordCount = new IntRef(0);
			newTemp.popup = new IntRef(0);
			newTemp.subProjectPrefix = subProjectPrefix;

			VariableListHolder lista_var = new VariableListHolder(null);
			StringVariableListHolder lista_var_string = new StringVariableListHolder(null);

			CDadosCarregados.loadProjectVariables(subProjectPrefix, lista_var, lista_var_string);

			newTemp.variaveisProject = lista_var.value;
			newTemp.variaveisStringProject = lista_var_string.value;

			afterReplace = formDialog.script.expandExpressions(aData, newTemp,
					1, 1, null, true, false, "", null, 0, aliasNames, 100);
		}

		return replacePlaceholders(afterReplace);
	}

	/**
	 * The tokens include the closing "]>", so [<RVAR1>] never matches inside [<RVAR10>].
	 * String.replace throws on a null replacement, so these fields and each aliasNames entry
	 * reached by the loop must be non-null.
	 */
	String replacePlaceholders(String data) {
		// Replaces the fixed placeholders and the report variables
		String result = data.replace("[<EXR>]", exrValue);
		result = result.replace("[<TIP>]", sourceText);
		result = result.replace("[<TPD>]", sourceText);
		result = result.replace("[<SER>]", serialValue);
		result = result.replace("[<NUM>]", numberValue);
		result = result.replace("[<PRINTER_TYPE>]", CUtil.IntToString(CDadosCarregados.printerType));

		// The loop stops early once no "[<" remains.
		for (int i = 0; (i < 100) && (result.indexOf("[<") >= 0); i++) {
			result = result.replace("[<MM" + CUtil.IntToString(i) + ">]", aliasNames[i]);
			result = result.replace("[<RVAR" + CUtil.IntToString(i) + ">]", aliasNames[i]);
			result = result.replace("[<RVAR(" + CUtil.IntToString(i) + ")>]", aliasNames[i]);
		}

		return result;
	}

	/**
	 * Resets all parse state, reads tags until EF, pads the page, and then delivers the text.
	 * Every failure is logged and returns false.
	 */
	boolean renderDocument(int mode, String inFilePath, String outFilePath) {
		pageNumber = 1;
		currentY = 0.0;
		accepting = true;
		capturing = false;
		inPlaceholder = false;
		inBlock = false;
		autoHeight = false;
		sourceName = "";
		baseY = 0.0;
		autoPage = false;

		passMode = -1;
		measurePass = -1;

		rowCount = 0;
		dateFormat = "YYYY-MM-DD";
		timeFormat = "HH:MM:SS";
		decimalSeparator = ".";
		thousandsSeparator = "";

		columns = 0;
		output = "";

		String[] crtTagParams = new String[60];
		StringHolder crtTag = new StringHolder("");
		new StringHolder("");

		IntRef crtTagParamCnt = new IntRef(0);

		lineCounter = 1.0;
		pageHeight = 0.0;

		BmpFileReader rw = new BmpFileReader(500);
		rw.encoded = testMode;
		if (rw.encoded)
			rw.key = "xpto";

		if (!rw.open(inFilePath)) {
			logError(199, CDadosCarregados.formatErrorText(0, inFilePath, 1, ""));
			return false;
		}
		session = rw;

		// get NI tag (optional): <NI 1>
		if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
			logError(200, CDadosCarregados.getErrorText(4));
			return false;
		}

		if (crtTag.value.equalsIgnoreCase("NI")) {
			if (crtTagParamCnt.value != 1) {
				logError(201, CDadosCarregados.formatErrorText(5, "NI", -1, ""));
				return false;
			}
			// A negative count means the count is unset, so NI only applies on the first pass. For
			// example, copies -1 and <NI 3> give 3. The recursive second pass sees 2 and ignores
			// NI.
			if (copies < 0)
				copies = CUtil.StringToInt(crtTagParams[0]);

			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(202, CDadosCarregados.getErrorText(4));
				return false;
			}
		}

		// get PR tag (optional): <PR =0>
		if (crtTag.value.equalsIgnoreCase("PR"))
			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(203, CDadosCarregados.getErrorText(4));
				return false;
			}

		restoreLines();
		cursorX = 0.0;
		cursorY = 0.0;

		// get PP <PP WIDTH HEIGHT MARGIN_LEFT MARGIN_TOP MARGIN_RIGHT MARGIN_BOTTOM>
		if (crtTag.value.equalsIgnoreCase("PP")) {
			pageWidth = CUtil.StringToDouble(crtTagParams[0]);
			pageHeight = CUtil.StringToDouble(crtTagParams[1]);
			marginLeft = CUtil.StringToDouble(crtTagParams[2]);
			marginTop = CUtil.StringToDouble(crtTagParams[3]);
			marginRight = CUtil.StringToDouble(crtTagParams[4]);
			marginBottom = CUtil.StringToDouble(crtTagParams[5]);

			baseY2 = pageHeight;

			// A fractional top margin rounds up: 1.5 gives 2 blank lines.
			if (marginTop > 0) {
				for (int i = 0; i < marginTop; i++)
					output = output + " " + lineEnd2;
			}

			// The left margin is truncated: 2.7 gives 2 spaces.
			if (marginLeft > 0)
				output = output + CUtil.replicate(" ", (int) marginLeft);

			if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
				logError(204, CDadosCarregados.getErrorText(4));
				return false;
			}
		}

		// Both branches do the same thing and differ only in the logged error code.
		while (!(crtTag.value.equalsIgnoreCase("EF"))) {
			if (!accepting) {
				if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
					logError(209, CDadosCarregados.getErrorText(10));
					return false;
				}
			} else {
				if (!processCommand(crtTag, crtTagParams, crtTagParamCnt)) {
					logError(211, CDadosCarregados.getErrorText(10));
					return false;
				}
			}
		}

		if (pageHeight > 0) {
			// lineCounter starts at 1. For example, a height of 60 with a top margin of 2 adds 57
			// line ends.
			while (lineCounter < (pageHeight - marginTop)) {
				output = output + lineEnd2;
				lineCounter = lineCounter + 1.0;
			}
		}

		for (int i = 0; i < columns; i++)
			output = output + lineEnd2;
		output = output + CDadosCarregados.printTerminator;

		// A dry run builds the text without sending it and returns before copies is decremented,
		// so it never repeats.
		if (dryRun) {
			rw.close();
			return true;
		}

		if (outFilePath.equals("")) {
			// establish communication with the output device
			for (int retry = 0; true; retry++) {
				if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
					StringHolder connectResult = new StringHolder("");

					if (!connectDevice(connectResult)) {
						if (retry >= maxRetries) {
							logError(212, CDadosCarregados.getErrorText(15) + "\r\n" + connectResult.value);
							rw.close();
							return false;
						}

						CUtil.sleep(3000);
						continue;
					}
				} else if (mode == 0) {
					StringHolder openResult = new StringHolder("");

					if (!openPort(openResult)) {
						if (retry >= maxRetries) {
							logError(214, CDadosCarregados.getErrorText(15) + "\r\n" + openResult.value);
							rw.close();
							return false;
						}

						CUtil.sleep(3000);
						continue;
					}
				}

				break;
			}

			// sends the data
			for (int i = 0; true; i++) {
				// The text goes out in 100-char chunks. For example, 250 chars give 100, 100 and
				// 50, and the empty fourth chunk ends the loop.
				String prnData = CUtil.mid(output, i * 100, 100);

				if (prnData.equals(""))
					break;

				if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
					if (!writeString(prnData)) {
						logError(213, CDadosCarregados.getErrorText(21));
						disconnect();
						rw.close();
						return false;
					} else {
						// A non-positive sendDelay falls back to 250 ms after each chunk.
						if (CDadosCarregados.sendDelay <= 0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.sendDelay);
					}
				} else if (mode == 0) {
					StringHolder errorMessage = new StringHolder("");
					if (!writePort(CUtil.stringToBytes(prnData), 0, prnData.length(), errorMessage)) {
						logError(603, CDadosCarregados.getErrorText(21) + "\r\n" + errorMessage);
						rw.close();
						closePort();
						return false;
					} else {
						if (CDadosCarregados.sendDelay <= 0)
							CUtil.sleep(250);
						else
							CUtil.sleep(CDadosCarregados.sendDelay);
					}
				}
			}

			// A final delay comes before the link is released, so the last chunk is not cut off.
			if ((CDadosCarregados.connectionType == 4) || (CDadosCarregados.connectionType == 5)) {
				if (CDadosCarregados.sendDelay <= 0)
					CUtil.sleep(250);
				else
					CUtil.sleep(CDadosCarregados.sendDelay);

				disconnect();
			} else if (mode == 0) {
				if (CDadosCarregados.sendDelay <= 0)
					CUtil.sleep(250);
				else
					CUtil.sleep(CDadosCarregados.sendDelay);

				closePort();
			}
		} else {
			// File output writes the whole text at once, with no chunking or delays.
			FileOutputStream f;
			try {
				f = new FileOutputStream(outFilePath);
			} catch (Exception e) {
				logError(717, "Unable to open output file!");
				rw.close();
				return false;
			}

			byte[] fileBuf = CUtil.stringToBytes(output);

			try {
				f.write(fileBuf);
			} catch (Exception e) {
				logError(718, "Unable to write to output file!");
				try {
					f.close();
				} catch (Exception e2) {
				}
				rw.close();
				return false;
			}

			try {
				f.close();
			} catch (Exception e2) {
			}
		}

		rw.close();

		// Each further copy reopens and reparses the input file and rebuilds output from
		// scratch.
		copies--;

		if (copies > 0)
			return renderDocument(mode, inFilePath, outFilePath);
		return true;
	}
}
