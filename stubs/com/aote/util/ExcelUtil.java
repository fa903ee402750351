package com.aote.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 替身：供热收费服务器的 Excel 工具，用 Apache POI 写 .xlsx。
 */
public class ExcelUtil {

	private XSSFWorkbook book;
	private Sheet sheet;
	private String path;

	/** template 为模板路径，替身不用模板 */
	public void createBook(String template, String path) {
		this.book = new XSSFWorkbook();
		this.path = path;
	}

	public void createSheet() {
		sheet = book.createSheet();
	}

	/** 首行为表头，其后每行一条；style 替身不用 */
	public void writeToSheet(List<List<Object>> rows, String[] header, Object style) {
		Row first = sheet.createRow(0);
		for (int i = 0; i < header.length; i++) {
			first.createCell(i).setCellValue(header[i]);
		}
		for (int r = 0; r < rows.size(); r++) {
			Row row = sheet.createRow(r + 1);
			for (int i = 0; i < rows.get(r).size(); i++) {
				row.createCell(i).setCellValue(String.valueOf(rows.get(r).get(i)));
			}
		}
	}

	public void saveBook() throws Exception {
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			book.write(out);
		}
		book.close();
	}
}
