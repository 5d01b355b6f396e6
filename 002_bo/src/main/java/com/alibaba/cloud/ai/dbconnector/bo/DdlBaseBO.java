package com.alibaba.cloud.ai.dbconnector.bo;

/**
 * Base class of the DDL business objects.
 */
public class DdlBaseBO {
}
