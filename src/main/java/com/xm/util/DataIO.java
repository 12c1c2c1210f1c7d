package com.xm.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读数据类
 */
public class DataIO
{
	
	/**
	 * 从数据流中读取固定长度的字节，直到读满为止
	 *
	 * @param stream 数据流
	 * @param buffer 读缓冲区
	 * @param offset 缓冲区写入的起始索引
	 * @param length 要读取的数据长度
	 * @throws EOFException 数据流在读满之前结束
	 */
	public static void readFull(InputStream stream,byte[] buffer,int offset,int length)
		throws EOFException, IOException
	{
		// Loops because read may return fewer bytes than asked for. End of stream before length is
		// reached throws EOFException. A length of 0 returns after one read.
		while(true)
		{
			int len=stream.read(buffer,offset,length);
			if(len<0)
				throw new EOFException();
			length-=len;
			if(length<=0)
				return;
			offset+=len;
		}
	}
	
	
	
	
	/**
	 * 交换数组元素内容
	 *
	 * @param data 要交换的数组
	 * @param offset1 元素1索引
	 * @param offset2 元素2索引
	 */
	public static void swap(byte[] data,int offset1,int offset2)
	{
		byte tmp;
		tmp=data[offset1];
		data[offset1]=data[offset2];
		data[offset2]=tmp;
	}
	
	/**
	 * 交换数组中的short(2字节)
	 *
	 * @param data 字节数组
	 * @param offset 数组开始的索引
	 */
	public static void swapShort(byte[] data,int offset)
	{
		swap(data,offset,offset+1);
	};
	
	/**
	 * 交换字节数组中的int(4字节)
	 *
	 * @param data 字节数组
	 * @param offset 数组开始的索引
	 */
	public static void swapInt(byte[] data,int offset)
	{
		// Reverses the 4 bytes in place, converting between big- and little-endian: 01 02 03 04
		// becomes 04 03 02 01.
		swap(data,offset,offset+3);
		swap(data,offset+1,offset+2);
	};
	
	/**
	 * 交换字节数组中的long(8字节)
	 *
	 * @param data 字节数组
	 * @param offset 数组开始的索引
	 */
	public static void swapLong(byte[] data,int offset)
	{
		swap(data,offset,offset+7);
		swap(data,offset+1,offset+6);
		swap(data,offset+2,offset+5);
		swap(data,offset+3,offset+4);
	};
	
	
}
