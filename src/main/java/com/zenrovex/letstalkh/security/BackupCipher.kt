/*
 * Wraps a stream so that backups are written and read as a 52-byte header of magic, 32-byte salt
 * and 8-byte nonce prefix, then a series of length-prefixed GCM chunks. `encrypt` writes the
 * header at once and returns a stream that buffers plaintext and seals it chunk by chunk;
 * `decrypt` reads and checks the header, derives the same key from the stored salt, and returns a
 * stream that opens one chunk at a time as reads need it. Both sides count chunks from zero in the
 * same order, and that count feeds each chunk's nonce and authenticated data.
 */
package com.zenrovex.letstalkh.security

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chunked backup encryption: a key derived from the password with
 * PBKDF2-HMAC-SHA256 (310,000 rounds) encrypts the stream in chunks of up to
 * 64 KiB with AES-GCM, ended by an empty chunk. Each chunk's GCM tag is bound
 * to the random file header, its chunk number and its length, so backups can
 * be decrypted progressively while truncation, reordering and corruption are
 * detected.
 */
object BackupCipher {
 private const val CHUNK=64*1024
 private val magic="LTBACKUP0002".toByteArray(Charsets.US_ASCII)
 private fun key(password:CharArray, salt:ByteArray):SecretKeySpec{
  require(password.size>=8){"Use a backup password of at least 8 characters"}
  val spec=PBEKeySpec(password,salt,310_000,256)
  try{
   val raw=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
   // The derived key bytes are wiped once wrapped; the password array is cleared in the outer
   // finally even if derivation throws.
   try{return SecretKeySpec(raw,"AES")}finally{raw.fill(0)}
  }finally{spec.clearPassword()}
 }
 private fun cipher(mode:Int,key:SecretKeySpec,header:ByteArray,chunk:Int,length:Int):Cipher{
  // The counter is an Int, so after Int.MAX_VALUE chunks it wraps negative and is rejected here
  // rather than reusing a nonce.
  require(chunk>=0){"Backup contains too many chunks"}
  // Nonce: the header's random 8-byte prefix followed by the chunk number.
  val nonce=ByteBuffer.allocate(12).put(header,header.size-8,8).putInt(chunk).array()
  val c=Cipher.getInstance("AES/GCM/NoPadding")
  c.init(mode,key,GCMParameterSpec(128,nonce))
  c.updateAAD(header)
  // Binds the plaintext length: a full chunk is sealed with length 65536, and `decrypt` rebuilds
  // that from 65552 encrypted bytes minus the 16-byte tag.
  c.updateAAD(ByteBuffer.allocate(8).putInt(chunk).putInt(length).array())
  return c
 }
 fun encrypt(output:OutputStream,password:CharArray):OutputStream{
  val salt=ByteArray(32).also{SecureRandom().nextBytes(it)}
  val prefix=ByteArray(8).also{SecureRandom().nextBytes(it)}
  val header=magic+salt+prefix
  val key=key(password,salt)
  val out=DataOutputStream(output).apply{write(header)}
  return object:OutputStream(){
   private val buffer=ByteArray(CHUNK); private var count=0; private var chunk=0; private var closed=false
   private fun emit(length:Int){
    // `chunk++` takes the current number before advancing, so chunks are numbered 0, 1, 2 in write
    // order.
    val encrypted=cipher(Cipher.ENCRYPT_MODE,key,header,chunk++,length).doFinal(buffer,0,length)
    out.writeInt(encrypted.size); out.write(encrypted); buffer.fill(0); count=0
   }
   override fun write(value:Int){write(byteArrayOf(value.toByte()),0,1)}
   override fun write(bytes:ByteArray,offset:Int,length:Int){
    check(!closed){"Backup is closed"}
    require(offset>=0&&length>=0&&offset<=bytes.size-length)
    var source=offset; var remaining=length
    while(remaining>0){
     val amount=minOf(CHUNK-count,remaining)
     bytes.copyInto(buffer,count,source,source+amount)
     count+=amount; source+=amount; remaining-=amount
     // Only a full buffer is sealed here; partial data waits for `flush` or `close`.
     if(count==CHUNK)emit(count)
    }
   }
   /**
    * Flushing seals whatever is buffered as a short chunk, so chunk sizes depend on flush calls,
    * which `decrypt` accepts.
    */
   override fun flush(){if(!closed&&count>0)emit(count);out.flush()}
   /**
    * Seals any remaining data, then an empty chunk as the end marker; `closed` is set in finally
    * so a second call does nothing.
    */
   override fun close(){if(closed)return;try{if(count>0)emit(count);emit(0);out.flush()}finally{closed=true;buffer.fill(0);out.close()}}
  }
 }
 fun decrypt(input:InputStream,password:CharArray):InputStream{
  val dataInput=DataInputStream(input)
  val header=ByteArray(magic.size+40).also{dataInput.readFully(it)}
  require(header.copyOfRange(0,magic.size).contentEquals(magic)){"This is not a supported LetsTalkh backup"}
  val key=key(password,header.copyOfRange(magic.size,magic.size+32))
  return object:InputStream(){
   private var chunk=ByteArray(0); private var position=0; private var index=0; private var finished=false
   private fun next():Boolean{
    if(finished)return false
    chunk.fill(0)
    // Running out of input before the empty end chunk means the backup was cut short.
    val encryptedLength=try{dataInput.readInt()}catch(e:EOFException){throw IOException("Backup is incomplete",e)}
    // The lower bound 16 is the tag alone, the size of the empty end chunk.
    require(encryptedLength in 16..CHUNK+16){"Invalid encrypted backup chunk"}
    val encrypted=ByteArray(encryptedLength).also{dataInput.readFully(it)}
    chunk=cipher(Cipher.DECRYPT_MODE,key,header,index++,encryptedLength-16).doFinal(encrypted)
    position=0
    // An empty chunk can only be the end marker, since `emit` seals empty data just in `close`.
    if(chunk.isEmpty()){
     finished=true
     // Any byte after the end marker fails the read.
     require(dataInput.read()==-1){"Unexpected data after the backup"}
     return false
    }
    return true
   }
   override fun read():Int{if(position==chunk.size&&!next())return -1;return chunk[position++].toInt() and 0xFF}
   override fun read(target:ByteArray,offset:Int,length:Int):Int{
    require(offset>=0&&length>=0&&offset<=target.size-length)
    if(length==0)return 0
    if(position==chunk.size&&!next())return -1
    val amount=minOf(length,chunk.size-position)
    chunk.copyInto(target,offset,position,position+amount)
    position+=amount; return amount
   }
   override fun close(){chunk.fill(0);dataInput.close()}
  }
 }
}
