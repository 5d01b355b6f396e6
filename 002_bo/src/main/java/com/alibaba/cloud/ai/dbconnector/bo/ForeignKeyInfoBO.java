/*
 * Holds one foreign-key link from a table's column to the table and column it references.
 */
package com.alibaba.cloud.ai.dbconnector.bo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Equality and hash codes compare only these four fields, ignoring any state inherited from
 * DdlBaseBO.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class ForeignKeyInfoBO extends DdlBaseBO {

	private String table;

	private String column;

	private String referencedTable;

	private String referencedColumn;

}
